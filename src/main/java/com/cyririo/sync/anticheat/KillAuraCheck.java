package com.cyririo.sync.anticheat;

import com.cyririo.sync.NovaSyncPlugin;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * KillAura detector — five-signal confidence-gated scoring engine.
 *
 * <ul>
 *   <li>A per-player GCD baseline is averaged during a configurable
 *       calibration window; no detections are made while calibrating.</li>
 *   <li>While the player is in knockback (recently damaged), the yaw-variance
 *       detector is skipped.</li>
 *   <li>Attacks are skipped when the current ping is far from its running
 *       average.</li>
 *   <li>Detectors are GATED: the check emits an alert iff
 *       ≥ {@code required-detectors} of the 5 independent detectors agree on
 *       the same attack.</li>
 * </ul>
 */
public final class KillAuraCheck {

    private final NovaSyncPlugin plugin;

    // -- Tunable thresholds (loaded from config) --
    private boolean enabled;
    private int historyWindow;
    private double yawGcdThresholdDeg;      // minimum GCD (deg) that counts as quantized aim
    private int yawGcdConsecutive;          // consecutive attacks where GCD must reach threshold
    private double varianceFlatLimit;       // deg² — below = "robotic flat aim"
    private double prehitAngleEpsilon;      // deg — angle below this = pre-hit
    private int prehitConsecutive;          // consecutive attacks of pre-hit angle required
    private double impossibleAngleDeg;      // deg — angle above this = impossible hit
    private long multiTargetWindowMs;       // window for hits on different targets
    private int requiredDetectors;          // require ≥ N of 5 detectors
    private int calibrationAttacks;         // attacks needed before per-player baseline locks in
    private int laggingMsThreshold;         // skip checks when ping jitter > this

    /** Per-attack sample we store in a ring buffer per player. */
    private static final class Attack {
        final UUID targetUuid;
        final double yaw;
        final double pitch;
        final double dyaw;
        final double angleToTarget; // angle between look direction and victim direction
        final long ts;
        final int ping;

        Attack(UUID t, double y, double p, double d, double a, long ts, int ping) {
            this.targetUuid = t;
            this.yaw = y;
            this.pitch = p;
            this.dyaw = d;
            this.angleToTarget = a;
            this.ts = ts;
            this.ping = ping;
        }
    }

    /** Per-player calibration state. */
    private static final class Calibration {
        int attacksSeen;
        double sumGcd;          // for averaging the GCD baseline
        double baselineGcd;     // learned per-player GCD; locks in after calibrationAttacks
        long lastDamageMs;      // for knockback-stun window
        double rollingPing;     // EWMA of ping for jitter detection
    }

    private final Map<UUID, Deque<Attack>> attacks = new ConcurrentHashMap<>();
    private final Map<UUID, Calibration> calibrations = new ConcurrentHashMap<>();

    // Per-detector consecutive-tick trip counters (used by gated decision)
    private final Map<UUID, int[]> tripCounters = new ConcurrentHashMap<>();

    public KillAuraCheck(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("anticheat.advanced.killaura.enabled", true);
        this.historyWindow = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.history-window", 20);
        this.yawGcdThresholdDeg = plugin.getConfig().getDouble(
                "anticheat.advanced.killaura.yaw-gcd-threshold-deg", 0.5);
        this.yawGcdConsecutive = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.yaw-gcd-consecutive", 5);
        this.varianceFlatLimit = plugin.getConfig().getDouble(
                "anticheat.advanced.killaura.variance-flat-limit", 0.1);
        this.prehitAngleEpsilon = plugin.getConfig().getDouble(
                "anticheat.advanced.killaura.prehit-angle-epsilon", 0.1);
        this.prehitConsecutive = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.prehit-consecutive", 5);
        this.impossibleAngleDeg = plugin.getConfig().getDouble(
                "anticheat.advanced.killaura.impossible-angle-deg", 90.0);
        this.multiTargetWindowMs = plugin.getConfig().getLong(
                "anticheat.advanced.killaura.multi-target-window-ms", 50L);
        this.requiredDetectors = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.required-detectors", 3);
        this.calibrationAttacks = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.calibration-attacks", 200);
        this.laggingMsThreshold = plugin.getConfig().getInt(
                "anticheat.advanced.killaura.lagging-ms-threshold", 200);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Tell the check that this player just received damage — used for knockback handling. */
    public void recordDamageTaken(Player player) {
        Calibration c = calibrations.computeIfAbsent(player.getUniqueId(), k -> new Calibration());
        c.lastDamageMs = System.currentTimeMillis();
    }

    /**
     * Returns a non-null evidence string iff at least
     * {@link #requiredDetectors} of the 5 sub-detectors agree the attack is
     * suspicious.
     */
    public String check(Player attacker, Entity victim) {
        if (!enabled) return null;
        if (isBypassed(attacker)) return null;
        if (victim == null) return null;
        if (victim.getUniqueId().equals(attacker.getUniqueId())) return null;

        UUID auid = attacker.getUniqueId();
        long now = System.currentTimeMillis();

        Calibration cal = calibrations.computeIfAbsent(auid, k -> new Calibration());

        int curPing;
        try {
            curPing = attacker.getPing();
        } catch (Throwable t) {
            curPing = -1; // ping unavailable
        }

        // Update EWMA for jitter detection
        if (curPing >= 0) {
            // A rolling value of 0 seeds the average with the first reading; a player whose true
            // ping is 0 reseeds on every attack. Example: rolling 100, current 300 gives 100 × 0.9
            // + 300 × 0.1 = 120.
            cal.rollingPing = cal.rollingPing == 0 ? curPing : cal.rollingPing * 0.9 + curPing * 0.1;
        }
        // Lag spike — skip this attack entirely
        if (curPing >= 0 && cal.rollingPing > 0 && Math.abs(curPing - cal.rollingPing) > laggingMsThreshold) {
            return null;
        }

        // Any damage in the last 500 ms suppresses the variance detector, because knockback moves
        // yaw for reasons the player does not control.
        boolean knockbackActive = (now - cal.lastDamageMs) < 500;
        Location aLoc = attacker.getLocation();
        Vector lookVec = aLoc.getDirection().normalize();
        Location vLoc = victim.getLocation().add(0, victim.getHeight() / 2.0, 0);
        Vector toTarget = vLoc.toVector().subtract(attacker.getEyeLocation().toVector());
        // Attacker and victim centre at almost the same point would give a zero vector, and
        // normalizing that would produce NaN.
        if (toTarget.lengthSquared() < 1.0e-6) return null;
        toTarget = toTarget.normalize();
        // Clamped because rounding can push the dot product slightly outside [-1, 1], where acos
        // returns NaN.
        double dot = Math.max(-1.0, Math.min(1.0, lookVec.dot(toTarget)));
        double angleDeg = Math.toDegrees(Math.acos(dot));

        Deque<Attack> hist = attacks.computeIfAbsent(auid, k -> new ArrayDeque<>());
        Attack prev = hist.peekLast();
        // dyaw is measured against the previous attack, not the previous tick, and the first
        // attack in a history counts as 0.
        double dyaw = prev == null ? 0.0 : wrapAngle(aLoc.getYaw() - prev.yaw);
        Attack sample = new Attack(victim.getUniqueId(),
                aLoc.getYaw(), aLoc.getPitch(), dyaw, angleDeg, now, curPing);
        // Samples past historyWindow are dropped from the front, so every detector sees at most
        // the last historyWindow attacks.
        synchronized (hist) {
            hist.addLast(sample);
            while (hist.size() > historyWindow) hist.pollFirst();
        }

        // -- Calibration phase: learn baseline GCD without making detections --
        cal.attacksSeen++;
        // Calibration counts attacks, including ones whose GCD is null, but the sum only adds
        // non-null GCDs, so the baseline is averaged over all calibrationAttacks and can come out
        // lower than the typical GCD.
        if (cal.attacksSeen <= calibrationAttacks) {
            // Just compute current GCD and accumulate as baseline
            Long igcd = computeIntegerGcdScaledX100(hist);
            if (igcd != null) {
                cal.sumGcd += igcd; // deg*100 scaled
            }
            if (cal.attacksSeen == calibrationAttacks) {
                // Example: a sum of 15000 over 200 attacks gives a baseline of 75, that is 0.75°
                // in deg × 100 units.
                cal.baselineGcd = cal.sumGcd / calibrationAttacks;
            }
            return null; // never alert during calibration
        }

        // -- Detection phase: count agreeing detectors, gate decision --
        int[] trip = tripCounters.computeIfAbsent(auid, k -> new int[2]); // [gcdTrip, prehitTrip]
        StringBuilder evidenceBits = new StringBuilder();
        int detectorsFiring = 0;

        // Detector 1: per-player adaptive integer GCD
        Long igcd = computeIntegerGcdScaledX100(hist);
        if (igcd != null) {
            double gcdDeg = igcd / 100.0;
            // Example: baseline 0.75° makes the threshold max(0.5, 1.5) = 1.5°, so a GCD of 1.6°
            // trips.
            double baselineDeg = cal.baselineGcd / 100.0;
            // quantized = current GCD is at or above twice the baseline AND the configured minimum
            double effectiveThreshold = Math.max(yawGcdThresholdDeg,
                    baselineDeg > 0 ? baselineDeg * 2.0 : yawGcdThresholdDeg);
            // The counter is reset only when a GCD is computed and falls short; a null GCD leaves
            // the streak unchanged.
            if (gcdDeg >= effectiveThreshold) {
                trip[0]++;
                if (trip[0] >= yawGcdConsecutive) {
                    detectorsFiring++;
                    evidenceBits.append("gcd=").append(String.format("%.2f", gcdDeg)).append("° ");
                }
            } else {
                trip[0] = 0;
            }
        }

        // Detector 2: yaw variance (only when not in knockback)
        if (!knockbackActive && hist.size() >= 5) {
            // The variance of dyaw is a population variance in deg², taken over the whole history
            // window.
            double variance = computeYawVariance(hist);
            if (variance < varianceFlatLimit) {
                detectorsFiring++;
                evidenceBits.append("var=").append(String.format("%.3f", variance)).append(" ");
            }
        }

        // Detector 3: pre-hit (yaw snap landing exactly on target)
        if (angleDeg < prehitAngleEpsilon) {
            trip[1]++;
            if (trip[1] >= prehitConsecutive) {
                detectorsFiring++;
                evidenceBits.append("prehit=").append(String.format("%.3f", angleDeg)).append("° ");
            }
        } else {
            trip[1] = 0;
        }

        // Detector 4: impossible angle
        if (angleDeg > impossibleAngleDeg) {
            detectorsFiring++;
            evidenceBits.append("impossible=").append(String.format("%.1f", angleDeg)).append("° ");
        }

        // Detector 5: multi-target within the configured window
        if (multiTargetDetected(hist, sample)) {
            detectorsFiring++;
            evidenceBits.append("multi-target ");
        }

        // Only the streak counters are reset on an alert; the history and calibration are kept.
        if (detectorsFiring >= requiredDetectors) {
            // Cooldown: don't fire on the same detector trip immediately
            trip[0] = 0;
            trip[1] = 0;
            return String.format("killaura (%d/5 detectors): %s", detectorsFiring, evidenceBits.toString().trim());
        }
        return null;
    }

    private static double wrapAngle(double a) {
        // Java % keeps the sign of a, so the input is first mapped into (-360, 360) and then
        // folded into [-180, 180).
        a = a % 360.0;
        if (a >= 180.0) a -= 360.0;
        if (a < -180.0) a += 360.0;
        return a;
    }

    /**
     * GCD of |Δyaw| in fixed-point (deg × 100), computed on integers to avoid
     * floating-point precision issues. Returns null with fewer than 5 non-zero samples.
     */
    private Long computeIntegerGcdScaledX100(Deque<Attack> hist) {
        long gcd = 0L;
        int n = 0;
        synchronized (hist) {
            for (Attack a : hist) {
                // Rounding to hundredths makes the GCD exact on integers. Example: dyaw values
                // 1.50 and 2.25 become 150 and 225, with a GCD of 75, that is 0.75°.
                long scaled = Math.abs(Math.round(a.dyaw * 100.0));
                // Zero deltas are skipped because gcd(x, 0) = x would add no information; they
                // also do not count toward the 5-sample minimum.
                if (scaled == 0) continue;
                gcd = (gcd == 0) ? scaled : gcdLong(gcd, scaled);
                n++;
            }
        }
        if (n < 5) return null;
        return gcd;
    }

    private static long gcdLong(long a, long b) {
        while (b != 0) { long t = b; b = a % b; a = t; }
        return a;
    }

    private double computeYawVariance(Deque<Attack> hist) {
        double sum = 0, count = 0;
        synchronized (hist) {
            for (Attack a : hist) { sum += a.dyaw; count++; }
        }
        // An empty history returns 0, which is below any positive flat limit; the caller avoids
        // this by requiring at least 5 samples.
        if (count == 0) return 0;
        double mean = sum / count;
        double sse = 0;
        synchronized (hist) {
            for (Attack a : hist) { double d = a.dyaw - mean; sse += d * d; }
        }
        return sse / count;
    }

    private boolean multiTargetDetected(Deque<Attack> hist, Attack latest) {
        long cutoff = latest.ts - multiTargetWindowMs;
        synchronized (hist) {
            for (Attack a : hist) {
                if (a == latest) continue;
                // Example: with the 50 ms default, a hit at t = 1000 compares only against stored
                // hits at t = 950 and later.
                if (a.ts < cutoff) continue;
                if (!a.targetUuid.equals(latest.targetUuid)) return true;
            }
        }
        return false;
    }

    private boolean isBypassed(Player p) {
        if (p.hasPermission("nova.bypass.killaura")) return true;
        GameMode gm = p.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        return false;
    }

    public void onPlayerQuit(UUID uuid) {
        attacks.remove(uuid);
        calibrations.remove(uuid);
        tripCounters.remove(uuid);
    }

    public void clearAll() {
        attacks.clear();
        calibrations.clear();
        tripCounters.clear();
    }
}
