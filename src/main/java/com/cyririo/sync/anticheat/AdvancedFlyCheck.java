package com.cyririo.sync.anticheat;

import com.cyririo.sync.NovaSyncPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Y-velocity anomaly detector for Fly / Levitation / VerticalPhase.
 *
 * <p>This detector looks for <b>below-gravity descent or hovering while airborne</b>.
 *
 * <p>Vanilla gravity applies 0.08 blocks/tick² downward acceleration.
 * Mods that disable gravity (Fly / Levitate / Velocity hacks) drop this toward
 * 0 or even positive.
 *
 * <p>Detection logic per player per tick:
 * <ul>
 *   <li>If airborne for more than {@code air-ticks-threshold} ticks AND the
 *       current Δy is at or above {@code dy-hover-threshold}: soft flag.</li>
 *   <li>If airborne for more than 5 ticks AND Δy is above the expected gravity
 *       decay by more than {@code dy-deviation-limit} (i.e. floating): soft flag.</li>
 * </ul>
 *
 * <p>Soft-flag accumulator: a single anomalous tick doesn't trigger alerts —
 * a configurable number of soft anomalies is needed before emitting an alert.
 * Ticks without an anomaly decay the accumulator by one.
 */
public final class AdvancedFlyCheck {

    private final NovaSyncPlugin plugin;

    private boolean enabled;
    private int airTicksThreshold;
    private double dyThresholdHover;
    private double dyDeviationLimit;
    private int softFlagThreshold;

    private static final class State {
        int airTicks;
        int softFlags;
        double lastVelY;
        long lastFlagMs;
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public AdvancedFlyCheck(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("anticheat.advanced.fly.enabled", true);
        this.airTicksThreshold = plugin.getConfig().getInt("anticheat.advanced.fly.air-ticks-threshold", 80);
        this.dyThresholdHover = plugin.getConfig().getDouble(
                "anticheat.advanced.fly.dy-hover-threshold", -0.04);
        this.dyDeviationLimit = plugin.getConfig().getDouble(
                "anticheat.advanced.fly.dy-deviation-limit", 0.05);
        this.softFlagThreshold = plugin.getConfig().getInt(
                "anticheat.advanced.fly.soft-flag-threshold", 5);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Run one tick of detection. Returns a non-null evidence string iff the
     * player has triggered enough soft anomalies to warrant an alert.
     */
    public String check(Player player, Location from, Location to) {
        if (!enabled) return null;
        // Bypassed players keep their entry but lose air and flag counts, so leaving creative or
        // flight mid-air starts from a clean slate instead of resuming an old streak.
        if (isBypassed(player)) {
            State st = states.get(player.getUniqueId());
            if (st != null) { st.airTicks = 0; st.softFlags = 0; st.lastVelY = 0; }
            return null;
        }

        UUID uuid = player.getUniqueId();
        State st = states.computeIfAbsent(uuid, k -> new State());

        // Ground contact also counts a solid block up to one block below the feet, so short hops
        // and step-ups never accumulate air ticks.
        if (player.isOnGround() || isOnOrNearGround(player)) {
            // Landed or near ground — reset air counters
            st.airTicks = 0;
            // Landing decays flags by one rather than clearing them, so repeated short hovers
            // broken by touches to the ground can still add up to an alert.
            if (st.softFlags > 0) st.softFlags--;
            st.lastVelY = 0;
            return null;
        }

        st.airTicks++;
        // Δy per move stands in for vertical velocity; this assumes one move event per tick.
        double dy = to.getY() - from.getY();

        // Pattern A: prolonged air + Δy at or above the hover threshold
        boolean hover = st.airTicks > airTicksThreshold && dy >= dyThresholdHover;

        // Pattern B: Δy significantly above expected gravity decay
        // expected = 0.98 * lastVelY - 0.08 (vanilla formula)
        double expected = 0.98 * st.lastVelY - 0.08;
        // Example: lastVelY = -0.2 gives expected = 0.98 × -0.2 - 0.08 = -0.276; a dy of -0.2
        // deviates by 0.076, which is above the default 0.05 and above expected, so it counts as
        // floating.
        double deviation = Math.abs(dy - expected);
        // The first five air ticks are skipped because lastVelY is reset to 0 on the ground and
        // does not yet match the real jump velocity.
        boolean deviates = st.airTicks > 5 && deviation > dyDeviationLimit && dy > expected;

        // Stored after computing expected, so the next tick predicts from this tick's observed Δy.
        st.lastVelY = dy;

        if (hover || deviates) {
            st.softFlags++;
        } else {
            // Decay any accumulated soft flags slowly — guards against transient noise
            if (st.softFlags > 0) st.softFlags--;
        }

        // With the defaults, at least 5 net anomalous ticks are needed, since each clean tick
        // removes one flag.
        if (st.softFlags >= softFlagThreshold) {
            String evidence = String.format(
                    "airTicks=%d dy=%.3f expectedDy=%.3f deviation=%.3f softFlags=%d hover=%b",
                    st.airTicks, dy, expected, deviation, st.softFlags, hover);
            // Counters restart after an alert, so a player who keeps hovering alerts again only
            // after the threshold refills.
            st.softFlags = 0; // reset on alert
            st.airTicks = 0;
            st.lastFlagMs = System.currentTimeMillis();
            return evidence;
        }
        return null;
    }

    private boolean isBypassed(Player p) {
        if (p.hasPermission("nova.bypass.fly")) return true;
        GameMode gm = p.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        // Any allowed flight bypasses the check even while the player is not flying, because
        // flight can start or stop at any moment.
        if (p.getAllowFlight() || p.isFlying()) return true; // permitted by plugin
        if (p.isGliding()) return true;
        if (p.isRiptiding()) return true;
        if (p.isInsideVehicle()) return true;
        if (p.isInWater() || p.isInLava()) return true; // buoyancy changes vanilla dy curve
        if (p.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        // Only the block at the feet is tested, so climbables count only while the player occupies
        // them.
        Material at = p.getLocation().getBlock().getType();
        if (at == Material.LADDER || at == Material.VINE ||
                at == Material.SCAFFOLDING || at == Material.WEEPING_VINES ||
                at == Material.WEEPING_VINES_PLANT || at == Material.TWISTING_VINES ||
                at == Material.TWISTING_VINES_PLANT || at == Material.CAVE_VINES ||
                at == Material.CAVE_VINES_PLANT) return true;
        return false;
    }

    private boolean isOnOrNearGround(Player player) {
        // Solid block half a block or one block below the feet counts as ground.
        Block below = player.getLocation().subtract(0, 0.5, 0).getBlock();
        // Half a block down catches slabs and the short air gap right after a step.
        if (below.getType().isSolid()) return true;
        Block furtherBelow = player.getLocation().subtract(0, 1.0, 0).getBlock();
        return furtherBelow.getType().isSolid();
    }

    public void onPlayerQuit(UUID uuid) { states.remove(uuid); }
    public void clearAll() { states.clear(); }
}
