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
 * Client-state-vs-server-truth detector for NoFall.
 *
 * <p>Detection logic per player per move:
 * <ul>
 *   <li>Maintain a fallDistance accumulator: +|Δy| when descending while not
 *       on ground, reset to 0 once the player is on ground again.</li>
 *   <li>On landing after a fall longer than {@code min-fall-distance}, look for
 *       benign causes: recent fall damage, recent water placement, recent
 *       totem pop, or a soft landing block. If none apply: flag.</li>
 * </ul>
 */
public final class NoFallCheck {

    private final NovaSyncPlugin plugin;

    private boolean enabled;
    private double minFallDistance;            // distance below which we don't bother
    private long fallDamageWindowMs;           // grace period after a legitimate FALL hit
    private long mlgBucketWindowMs;            // grace period after a water placement
    private long totemWindowMs;                // grace period after a totem pop

    /** Per-player rolling state. */
    private static final class State {
        double serverFallDistance;
        boolean wasAirborne;
        long lastFallDamageMs;
        long lastMlgBucketMs;
        long lastTotemMs;
    }

    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public NoFallCheck(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    public void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean("anticheat.advanced.nofall.enabled", true);
        this.minFallDistance = plugin.getConfig().getDouble("anticheat.advanced.nofall.min-fall-distance", 3.0);
        this.fallDamageWindowMs = plugin.getConfig().getLong(
                "anticheat.advanced.nofall.fall-damage-window-ms", 250);
        this.mlgBucketWindowMs = plugin.getConfig().getLong(
                "anticheat.advanced.nofall.mlg-bucket-window-ms", 150);
        this.totemWindowMs = plugin.getConfig().getLong(
                "anticheat.advanced.nofall.totem-window-ms", 150);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Track Δy + detect a landing where the player reports onGround=true after
     * a fall that no damage or known cause accounts for.
     */
    public String checkOnMove(Player player, Location from, Location to) {
        if (!enabled) return null;
        if (isBypassed(player)) {
            State st = states.get(player.getUniqueId());
            if (st != null) { st.serverFallDistance = 0; st.wasAirborne = false; }
            return null;
        }

        UUID uuid = player.getUniqueId();
        State st = states.computeIfAbsent(uuid, k -> new State());
        long now = System.currentTimeMillis();

        boolean nowOnGround = player.isOnGround();
        double dy = to.getY() - from.getY();

        // Step 1 — fall distance accumulator
        if (!nowOnGround) {
            // Only descent is added; going up leaves the total unchanged, so a fall that follows a
            // jump counts from its peak.
            if (player.isInWater() || player.isClimbing()) st.serverFallDistance = 0;
            else if (dy < 0) st.serverFallDistance += -dy;
            st.wasAirborne = true;
            // Nothing is checked while airborne; the whole check happens on the first move that
            // reports ground.
            return null; // in air, nothing to check
        }

        // Step 2 — landed: classify loss or cause
        if (!st.wasAirborne || st.serverFallDistance <= minFallDistance) {
            st.serverFallDistance = 0;
            st.wasAirborne = false;
            return null;
        }

        // We were airborne for a known distance, now claim onGround → determine cause
        if (now - st.lastFallDamageMs < fallDamageWindowMs) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // legitimate FALL damage applied this window
        }
        if (now - st.lastMlgBucketMs < mlgBucketWindowMs) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // bucketed this same window
        }
        if (now - st.lastTotemMs < totemWindowMs) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // totem pop this same window
        }

        // Block just below the landing position
        Block landingBlock = to.clone().subtract(0, 0.1, 0).getBlock();
        Material lm = landingBlock.getType();
        if (lm == Material.HAY_BLOCK || lm == Material.SLIME_BLOCK ||
                lm == Material.WATER || lm == Material.BUBBLE_COLUMN ||
                lm == Material.SEAGRASS || lm == Material.TALL_SEAGRASS ||
                lm == Material.KELP || lm == Material.KELP_PLANT) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null;
        }
        if (lm == Material.HONEY_BLOCK) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // slows the fall — different curve
        }
        if (lm == Material.COBWEB) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // immobilization & damage mitigation
        }
        if (lm == Material.POWDER_SNOW) {
            st.serverFallDistance = 0; st.wasAirborne = false;
            return null; // soft landing
        }

        // NoFall gap detected — no damage or known cause explains the landing
        String evidence = String.format(
                "fell %.1fb but client onGround=true with no FALL damage / no bypass (landed-on=%s)",
                st.serverFallDistance, lm.name());
        // State is cleared whenever the player lands, flagged or not, so every landing is judged
        // only once.
        st.serverFallDistance = 0;
        st.wasAirborne = false;
        return evidence;
    }

    public void recordFallDamage(UUID uuid) {
        // Creates state if it is missing, so a record that arrives before the first move is still
        // kept.
        State st = states.computeIfAbsent(uuid, k -> new State());
        st.lastFallDamageMs = System.currentTimeMillis();
    }

    public void recordWaterPlace(UUID uuid) {
        State st = states.computeIfAbsent(uuid, k -> new State());
        st.lastMlgBucketMs = System.currentTimeMillis();
    }

    public void recordTotemPop(UUID uuid) {
        State st = states.computeIfAbsent(uuid, k -> new State());
        st.lastTotemMs = System.currentTimeMillis();
    }

    private boolean isBypassed(Player p) {
        if (p.hasPermission("nova.bypass.nofall")) return true;
        GameMode gm = p.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return true;
        if (p.isGliding()) return true;
        if (p.isFlying()) return true;
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        if (p.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        return false;
    }

    public void onPlayerQuit(UUID uuid) { states.remove(uuid); }
    public void clearAll() { states.clear(); }
}
