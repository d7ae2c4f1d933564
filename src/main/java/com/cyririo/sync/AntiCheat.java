package com.cyririo.sync;

import com.cyririo.sync.anticheat.AdvancedFlyCheck;
import com.cyririo.sync.anticheat.KillAuraCheck;
import com.cyririo.sync.anticheat.NoFallCheck;
import com.cyririo.sync.util.StringEscape;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Anti-cheat system with graduated response and player exemptions.
 *
 * Detection types (default thresholds):
 *   AUTOCLICKER — click interval stddev < 15ms at >= 18 CPS, or sustained CPS > 20
 *   SPEED       — horizontal movement > 10 b/s sustained
 *   FLY         — air time > 8 seconds without elytra/creative, plus advanced fly check
 *   REACH       — attack distance beyond the survival/creative maximum
 *   NUKER       — block breaks > 8/sec
 *   XRAY        — ore-to-stone mine ratio > 0.1 over 100+ blocks
 *   KILLAURA / NOFALL — advanced checks
 */
public class AntiCheat implements Listener {

    private final NovaSyncPlugin plugin;
    private final ServerLogger serverLogger;
    private final Logger logger;
    private DatabaseManager db;

    public void setDatabaseManager(DatabaseManager db) {
        this.db = db;
    }

    // Config values
    private boolean enabled;
    private int autoclickerThresholdCps;    // 18
    private int autoclickerStddevMs;        // 15
    private int speedThresholdBps;          // 10
    private int nukerThresholdBps;          // 8

    // Tier-2 config values
    private boolean speedEnabled;
    private int speedConsecutiveChecks;
    private int speedElytraThresholdBps;
    private boolean flyEnabled;
    private double flyMaxAirTimeSeconds;
    private boolean reachEnabled;
    private double reachSurvivalMax;
    private double reachCreativeMax;
    private boolean autoclickerV2Enabled;
    private int autoclickerV2ThresholdCps;
    private double autoclickerV2SustainSeconds;
    private boolean xrayEnabled;
    private double xrayOreRatioThreshold;
    private int xrayMinBlocksMined;

    // General config
    private boolean alertToDiscord;
    private boolean graduatedResponse;
    private int maxWarningsBeforeKick;
    private int maxKicksBeforeBan;
    private boolean exemptOps;

    // Per-player click timestamps: UUID -> list of System.currentTimeMillis()
    private final Map<UUID, List<Long>> clickTimestamps = new ConcurrentHashMap<>();

    // Per-player position history for speed/fly: UUID -> deque of [x, y, z, timestamp]
    private final Map<UUID, Deque<double[]>> positionHistory = new ConcurrentHashMap<>();

    // Speed check consecutive violation counter per player
    private final Map<UUID, Integer> speedViolationStreak = new ConcurrentHashMap<>();

    // Per-player block break timestamps: UUID -> deque of timestamps
    private final Map<UUID, Deque<Long>> blockBreakTimes = new ConcurrentHashMap<>();

    // Per-player last-on-ground timestamp: UUID -> ms when player last touched ground
    private final Map<UUID, Long> lastOnGroundTime = new ConcurrentHashMap<>();

    // Per-player interact timestamps (for autoclicker v2): UUID -> deque of timestamps
    private final Map<UUID, Deque<Long>> interactTimestamps = new ConcurrentHashMap<>();

    // Per-player xray mining stats: UUID -> [oreBlocksMined, stoneBlocksMined]
    private final Map<UUID, int[]> miningStats = new ConcurrentHashMap<>();

    // Offense tracking: UUID -> { detectionType -> count }
    private final Map<UUID, Map<String, Integer>> offenseCount = new ConcurrentHashMap<>();

    // Cooldown to prevent alert spam: UUID -> { type -> lastAlertMs }
    private final Map<UUID, Map<String, Long>> alertCooldowns = new ConcurrentHashMap<>();
    /**
     * This is a per player and per detection type gap. It is checked before any counting, so a
     * suppressed repeat never adds an offense.
     */
    private static final long ALERT_COOLDOWN_MS = 10_000; // 10 seconds between alerts per type

    // Per-player per-detection-type dismissals:
    // key -> expiry epoch millis. Dismissed alerts skip the offense counter,
    // admin notification, and WhatsApp ping — everything. One entry per
    // (playerName, type) pair, cleared automatically on expiry or manual reset.
    private final Map<String, Long> dismissals = new ConcurrentHashMap<>();
    public static final Set<String> DISMISSABLE_TYPES =
            Set.of("FLY", "SPEED", "REACH", "JESUS", "NOFALL");

    // ── Advanced anti-cheat modules ──
    // While flag-only mode is active, these modules produce alerts but
    // never trigger warn/kick/ban themselves.
    private final AdvancedFlyCheck advancedFly;
    private final KillAuraCheck killAura;
    private final NoFallCheck noFall;

    // Global flag-only mode — if true, advanced module alerts NEVER escalate
    // graduated response.
    private boolean advancedFlagOnlyMode;

    // ── Cross-category multiplier ──
    // If a player triggers two different detection-type alerts within this
    // window, each alert counts as 2 units of offense.
    private boolean crossCategoryEnabled;
    private long crossCategoryWindowMs;

    // Per-player recent flag timestamps by category: UUID -> { type -> timestamp }
    // Used only when crossCategoryEnabled=true.
    private final Map<UUID, Map<String, Long>> recentFlagTimestamps = new ConcurrentHashMap<>();

    // ── Detector precision telemetry (in-memory rolling window, resets daily) ──
    // Kicks are tracked separately from flags so the gap between flag and
    // kick over a 24h window shows how precise each detector is.
    private final Map<String, Long> detectorFlagCounts = new ConcurrentHashMap<>();
    private final Map<String, Long> detectorKickCounts = new ConcurrentHashMap<>();
    /**
     * The start time is set when the object is built, so the first 24 h window runs from plugin
     * load.
     */
    private long detectorTelemetryWindowStartMs = System.currentTimeMillis();

    // Blocks that count as "ore" for the xray check (include deepslate variants)
    private static final Set<Material> ORE_MATERIALS = EnumSet.of(
        Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
        Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
        Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
        Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
        Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
        Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
        Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
        Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
        Material.NETHER_GOLD_ORE, Material.NETHER_QUARTZ_ORE,
        Material.ANCIENT_DEBRIS
    );

    // Blocks that count as "stone/gangue" — used to compute the ore ratio
    private static final Set<Material> STONE_MATERIALS = EnumSet.of(
        Material.STONE, Material.DEEPSLATE, Material.GRANITE, Material.DIORITE,
        Material.ANDESITE, Material.TUFF, Material.COBBLESTONE,
        Material.COBBLED_DEEPSLATE, Material.NETHERRACK, Material.BASALT,
        Material.BLACKSTONE
    );

    public AntiCheat(NovaSyncPlugin plugin, ServerLogger serverLogger) {
        this.plugin = plugin;
        this.serverLogger = serverLogger;
        this.logger = plugin.getLogger();
        this.advancedFly = new AdvancedFlyCheck(plugin);
        this.killAura    = new KillAuraCheck(plugin);
        this.noFall      = new NoFallCheck(plugin);
        loadConfig();

        // Clean up stale data every 60 seconds
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupStaleData, 1200L, 1200L);
    }

    public void loadConfig() {
        enabled = plugin.getConfig().getBoolean("anticheat.enabled", true);
        exemptOps = plugin.getConfig().getBoolean("anticheat.exempt-ops", false);

        autoclickerThresholdCps = plugin.getConfig().getInt("anticheat.autoclicker-threshold-cps", 18);
        autoclickerStddevMs = plugin.getConfig().getInt("anticheat.autoclicker-stddev-ms", 15);
        speedThresholdBps = plugin.getConfig().getInt("anticheat.speed-threshold-bps", 10);
        nukerThresholdBps = plugin.getConfig().getInt("anticheat.nuker-threshold-bps", 8);

        // Tier-2 config
        speedEnabled = plugin.getConfig().getBoolean("anticheat.tier2.speed.enabled", true);
        speedConsecutiveChecks = plugin.getConfig().getInt("anticheat.tier2.speed.consecutive-checks", 3);
        speedElytraThresholdBps = plugin.getConfig().getInt("anticheat.tier2.speed.elytra-threshold-bps", 80);
        flyEnabled = plugin.getConfig().getBoolean("anticheat.tier2.fly.enabled", true);
        flyMaxAirTimeSeconds = plugin.getConfig().getDouble("anticheat.tier2.fly.max-air-time-seconds", 8.0);
        reachEnabled = plugin.getConfig().getBoolean("anticheat.tier2.reach.enabled", true);
        reachSurvivalMax = plugin.getConfig().getDouble("anticheat.tier2.reach.survival-max-blocks", 4.5);
        reachCreativeMax = plugin.getConfig().getDouble("anticheat.tier2.reach.creative-max-blocks", 6.0);
        autoclickerV2Enabled = plugin.getConfig().getBoolean("anticheat.tier2.autoclicker-v2.enabled", true);
        autoclickerV2ThresholdCps = plugin.getConfig().getInt("anticheat.tier2.autoclicker-v2.threshold-cps", 20);
        autoclickerV2SustainSeconds = plugin.getConfig().getDouble("anticheat.tier2.autoclicker-v2.sustain-seconds", 3.0);
        xrayEnabled = plugin.getConfig().getBoolean("anticheat.tier2.xray.enabled", true);
        xrayOreRatioThreshold = plugin.getConfig().getDouble("anticheat.tier2.xray.ore-ratio-threshold", 0.10);
        xrayMinBlocksMined = plugin.getConfig().getInt("anticheat.tier2.xray.min-blocks-mined", 100);

        alertToDiscord = plugin.getConfig().getBoolean("anticheat.alert-to-discord", true);
        graduatedResponse = plugin.getConfig().getBoolean("anticheat.graduated-response", true);
        maxWarningsBeforeKick = plugin.getConfig().getInt("anticheat.max-warnings-before-kick", 3);
        maxKicksBeforeBan = plugin.getConfig().getInt("anticheat.max-kicks-before-ban", 3);

        // Advanced modules: flag-only kill switch + cross-category multiplier
        advancedFlagOnlyMode = plugin.getConfig().getBoolean("anticheat.advanced.flag-only-mode", true);
        crossCategoryEnabled = plugin.getConfig().getBoolean("anticheat.advanced.cross-category-multiplier.enabled", true);
        crossCategoryWindowMs = plugin.getConfig().getLong("anticheat.advanced.cross-category-multiplier.window-ms", 5000L);

        // Let sub-checks load their own thresholds from plugin config.
        if (advancedFly != null) advancedFly.loadConfig();
        if (killAura != null)    killAura.loadConfig();
        if (noFall != null)      noFall.loadConfig();
    }

    // ══════════════════════════════════════════════════════════════
    //  EVENT LISTENERS — Anti-Cheat Detection
    // ══════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!enabled) return;

        // Autoclicker + reach detection (attacker must be a player)
        if (event.getDamager() instanceof Player player) {
            // An exempt attacker skips both reach and KillAura checks, not only the click
            // tracking.
            if (isExempt(player)) return;

            long now = System.currentTimeMillis();
            List<Long> timestamps = clickTimestamps.computeIfAbsent(
                player.getUniqueId(), k -> Collections.synchronizedList(new ArrayList<>())
            );
            // The add happens outside the lock because the list is a synchronized list. The
            // removeIf needs the explicit lock since it iterates.
            timestamps.add(now);
            // Keep only last 60 seconds of data
            long cutoff = now - 60_000;
            synchronized (timestamps) {
                timestamps.removeIf(t -> t < cutoff);
            }
            checkAutoClicker(player, timestamps, now);

            // ── Tier-2: Reach detection ──────────────────────────────
            if (reachEnabled) {
                Entity victim = event.getEntity();
                // Distance runs from the attacker's feet to the nearest point of the victim's
                // hitbox, not from the eye, so wide mobs are measured to their edge. For example,
                // a victim 5.0 blocks away in survival exceeds the default 4.5.
                BoundingBox box = victim.getBoundingBox();
                Location feet = player.getLocation();
                double distance = feet.toVector().distance(new Vector(
                    Math.max(box.getMinX(), Math.min(feet.getX(), box.getMaxX())),
                    Math.max(box.getMinY(), Math.min(feet.getY(), box.getMaxY())),
                    Math.max(box.getMinZ(), Math.min(feet.getZ(), box.getMaxZ()))));
                double maxReach = (player.getGameMode() == GameMode.CREATIVE)
                    ? reachCreativeMax : reachSurvivalMax;
                if (distance > maxReach) {
                    // Cancel the attack for immediate mitigation
                    event.setCancelled(true);
                    fireAlert(player, "REACH",
                        String.format("%.1f blocks (max: %.1f, victim: %s)",
                            distance, maxReach, victim.getName()),
                        "HIGH");
                }
            }

            // ── Advanced: KillAura detection ─────
            if (killAura != null && killAura.isEnabled()) {
                String ka = killAura.check(player, event.getEntity());
                if (ka != null) {
                    fireAlert(player, "KILLAURA", ka, "HIGH");
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (!enabled) return;
        // Damage to any player is fed to the KillAura and NoFall modules, even for exempt players,
        // since isExempt is not checked here.
        if (!(event.getEntity() instanceof Player player)) return;
        // Feed the KillAura check with damage-taken samples.
        if (killAura != null && killAura.isEnabled()) {
            killAura.recordDamageTaken(player);
        }
        // ── Advanced: NoFall fall-damage tracking ──────────
        if (noFall != null && noFall.isEnabled()
                && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            noFall.recordFallDamage(player.getUniqueId());
        }
    }

    // ── NoFall context: water-clutch + totem-pop grace window ──
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaceNoFall(BlockPlaceEvent event) {
        if (!enabled || noFall == null || !noFall.isEnabled()) return;
        Material placed = event.getBlockPlaced().getType();
        // Placing a water block is recorded so that a fall ended by a water clutch is not read as
        // NoFall.
        if (placed == Material.WATER) {
            noFall.recordWaterPlace(event.getPlayer().getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        if (!enabled || noFall == null || !noFall.isEnabled()) return;
        if (event.getEntity() instanceof Player p) {
            // A totem pop is recorded for the NoFall grace window.
            noFall.recordTotemPop(p.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (isExempt(player)) return;

        // Ground contact is refreshed on every move, so a jump from a standstill is timed from now.
        if (flyEnabled && (player.isOnGround() || isOnOrNearGround(player))) {
            lastOnGroundTime.put(player.getUniqueId(), System.currentTimeMillis());
        }

        // Only track if the block position actually changed
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
            && event.getFrom().getBlockY() == event.getTo().getBlockY()
            && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            return;
        }

        long now = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();

        // Add current position to history
        double[] entry = {event.getTo().getX(), event.getTo().getY(), event.getTo().getZ(), now};
        Deque<double[]> history = positionHistory.computeIfAbsent(uuid, k -> new ArrayDeque<>());
        synchronized (history) {
            // A start outside the last recorded block means the player was moved without a move
            // event (teleport, respawn, portal), so the old trail no longer applies.
            double[] last = history.peekLast();
            if (last != null && (Math.floor(last[0]) != event.getFrom().getBlockX()
                    || Math.floor(last[1]) != event.getFrom().getBlockY()
                    || Math.floor(last[2]) != event.getFrom().getBlockZ())) {
                history.clear();
            }
            history.addLast(entry);
            // Keep last 20 positions max
            while (history.size() > 20) history.pollFirst();
        }

        // Speed check: compare position over last 3 seconds
        checkSpeed(player, history, now);

        // Tier-2: Fly check (air time tracking)
        if (flyEnabled) {
            checkFly(player, now);
        }

        // Advanced fly detection
        if (advancedFly != null && advancedFly.isEnabled()) {
            String af = advancedFly.check(player, event.getFrom(), event.getTo());
            if (af != null) {
                fireAlert(player, "FLY", "[advanced] " + af, "HIGH");
            }
        }

        // NoFall check
        if (noFall != null && noFall.isEnabled()) {
            String nf = noFall.checkOnMove(player, event.getFrom(), event.getTo());
            if (nf != null) {
                fireAlert(player, "NOFALL", nf, "HIGH");
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;

        Player player = event.getPlayer();
        if (isExempt(player)) return;

        long now = System.currentTimeMillis();
        Deque<Long> times = blockBreakTimes.computeIfAbsent(
            player.getUniqueId(), k -> new ArrayDeque<>()
        );

        synchronized (times) {
            times.addLast(now);
            // Keep last 30 seconds
            long cutoff = now - 30_000;
            while (!times.isEmpty() && times.peekFirst() < cutoff) {
                times.pollFirst();
            }
        }

        checkNuker(player, times, now);

        // ── Tier-2: Xray detection ───────────────────────────────────
        if (xrayEnabled) {
            Block block = event.getBlock();
            Material mat = block.getType();
            // The array is shared with the join task, which may replace the map entry with the
            // stored stats. The lock is on whichever array is current.
            int[] stats = miningStats.computeIfAbsent(player.getUniqueId(), k -> new int[]{0, 0});
            synchronized (stats) {
                if (ORE_MATERIALS.contains(mat)) {
                    stats[0]++; // ore blocks mined
                } else if (STONE_MATERIALS.contains(mat)) {
                    stats[1]++; // stone/gangue blocks mined
                }
                int totalMined = stats[0] + stats[1];
                // The ratio is ore to stone, not ore to total. For example, 12 ores and 90 stone
                // is 102 blocks with a ratio of 0.133, over 0.10. Blocks in neither set are not
                // counted toward the minimum. The stone > 0 test guards the division.
                if (totalMined >= xrayMinBlocksMined && stats[1] > 0) {
                    double oreRatio = (double) stats[0] / stats[1];
                    if (oreRatio > xrayOreRatioThreshold) {
                        fireAlert(player, "XRAY",
                            String.format("ore ratio %.3f (%d ores / %d stone over %d blocks)",
                                oreRatio, stats[0], stats[1], totalMined),
                            "HIGH");
                        // Reset after firing so we don't spam
                        stats[0] = 0;
                        stats[1] = 0;
                        // Also clear persistent xray counters in DB
                        if (db != null) {
                            String uuidStr = player.getUniqueId().toString();
                            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                                db.clearXrayStats(uuidStr);
                            });
                        }
                    }
                }
            }
        }
    }

    // ── Tier-2: Autoclicker v2.0 (PlayerInteractEvent) ──────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!enabled || !autoclickerV2Enabled) return;

        Player player = event.getPlayer();
        if (isExempt(player)) return;

        // Only track left-click air/block interactions
        if (!event.getAction().name().contains("LEFT_CLICK")) return;

        long now = System.currentTimeMillis();
        UUID uuid = player.getUniqueId();

        Deque<Long> timestamps = interactTimestamps.computeIfAbsent(
            uuid, k -> new ArrayDeque<>()
        );

        synchronized (timestamps) {
            timestamps.addLast(now);
            // Keep the sustain window plus one second
            long windowMs = (long) ((autoclickerV2SustainSeconds + 1) * 1000);
            long cutoff = now - windowMs;
            while (!timestamps.isEmpty() && timestamps.peekFirst() < cutoff) {
                timestamps.pollFirst();
            }

            // Check if CPS is sustained above threshold
            long sustainCutoff = now - (long) (autoclickerV2SustainSeconds * 1000);
            long clicksInWindow = timestamps.stream().filter(t -> t >= sustainCutoff).count();
            // The count is divided by the full sustain length even during the first seconds of
            // data. For example, 66 clicks in a 3 s window gives 22.0 CPS and flags against 20,
            // while a 1 s burst of 25 clicks gives only 8.3.
            double cps = clicksInWindow / autoclickerV2SustainSeconds;

            if (cps > autoclickerV2ThresholdCps) {
                fireAlert(player, "AUTOCLICKER",
                    String.format("%.1f CPS sustained for %.1fs (threshold: %d)",
                        cps, autoclickerV2SustainSeconds, autoclickerV2ThresholdCps),
                    "HIGH");
            }
        }
    }

    // ── Persistent offense count recovery on rejoin ─────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled || db == null) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Load persistent offense counts and xray stats on join async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Restore anti-cheat offense counts
            Map<String, Integer> storedOffenses = db.getOffenseCounts(player.getName());
            if (!storedOffenses.isEmpty()) {
                Map<String, Integer> playerOffenses = offenseCount.computeIfAbsent(
                    uuid, k -> new ConcurrentHashMap<>()
                );
                playerOffenses.putAll(storedOffenses);
                logger.info("[NovaAC] Restored " + storedOffenses.size()
                    + " offense type(s) for " + player.getName());
            }

            // Restore xray mining stats
            int[] storedStats = db.loadXrayStats(uuid.toString());
            // A stored 0/0 is ignored, so an empty record never replaces stats started since join.
            if (storedStats[0] > 0 || storedStats[1] > 0) {
                miningStats.put(uuid, storedStats);
                logger.info("[NovaAC] Restored xray stats for " + player.getName()
                    + " (ores=" + storedStats[0] + ", stone=" + storedStats[1] + ")");
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        clickTimestamps.remove(uuid);
        positionHistory.remove(uuid);
        blockBreakTimes.remove(uuid);
        // NOTE: do NOT clear offenseCount — keep for warnings system across sessions
        alertCooldowns.remove(uuid);
        lastOnGroundTime.remove(uuid);
        speedViolationStreak.remove(uuid);
        interactTimestamps.remove(uuid);
        // Advanced modules — release per-player state.
        if (advancedFly != null) advancedFly.onPlayerQuit(uuid);
        if (killAura != null)    killAura.onPlayerQuit(uuid);
        if (noFall != null)      noFall.onPlayerQuit(uuid);
        recentFlagTimestamps.remove(uuid);

        // Persist xray stats before clearing (survives reconnect)
        int[] stats = miningStats.remove(uuid);
        if (db != null && stats != null && (stats[0] > 0 || stats[1] > 0)) {
            int oreCount = stats[0];
            int stoneCount = stats[1];
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                db.saveXrayStats(uuid.toString(), oreCount, stoneCount);
            });
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  DETECTION LOGIC
    // ══════════════════════════════════════════════════════════════

    private void checkAutoClicker(Player player, List<Long> timestamps, long now) {
        synchronized (timestamps) {
            // With fewer than 20 hits there are too few intervals for a useful stddev. This also
            // keeps the averages below from seeing an empty stream.
            if (timestamps.size() < 20) return; // Need enough data

            long fiveSecondsAgo = now - 5000;
            List<Long> recent = new ArrayList<>();
            // Intervals are taken across the whole retained list (up to 60 s), not just the 5 s
            // CPS window. So a player needs a long run of very even clicks, not just a short
            // burst, before the stddev falls under the limit.
            for (int i = 1; i < timestamps.size(); i++) {
                recent.add(timestamps.get(i) - timestamps.get(i - 1));
            }

            // Calculate interval stddev
            double mean = recent.stream().mapToLong(Long::longValue).average().orElse(0);
            double variance = recent.stream()
                .mapToDouble(interval -> Math.pow(interval - mean, 2))
                .average().orElse(0);
            double stddev = Math.sqrt(variance);

            // CPS over last 5 seconds
            long clicksInWindow = timestamps.stream().filter(t -> t >= fiveSecondsAgo).count();
            // CPS is the count in the last 5 s divided by 5. For example, 95 hits in 5 s gives
            // 19.0 CPS, which meets the default 18.
            double cps = clicksInWindow / 5.0;

            // Both conditions must hold: fast alone, or even alone, is not enough.
            if (stddev < autoclickerStddevMs && cps >= autoclickerThresholdCps) {
                fireAlert(player, "AUTOCLICKER",
                    String.format("CPS=%.1f, interval_stddev=%.1fms over %d attacks",
                        cps, stddev, timestamps.size()),
                    "HIGH");
            }
        }
    }

    private void checkSpeed(Player player, Deque<double[]> history, long now) {
        if (!speedEnabled) return;
        synchronized (history) {
            if (history.size() < 5) return; // need at least a short trail

            // Find the oldest and newest positions within the last 3 seconds
            double[] oldest = null;
            double[] newest = null;
            long threeSecondsAgo = now - 3000;

            for (double[] pos : history) {
                if (pos[3] >= threeSecondsAgo) {
                    if (oldest == null) oldest = pos;
                    newest = pos;
                }
            }

            // "oldest == newest" is a reference check. It means only one sample fell in the last 3
            // s, so there is no distance to measure.
            if (oldest == null || newest == null || oldest == newest) return;

            double dx = newest[0] - oldest[0];
            double dz = newest[2] - oldest[2];
            double distXZ = Math.sqrt(dx * dx + dz * dz);
            double timeSec = (newest[3] - oldest[3]) / 1000.0;

            // A sub-second span would turn one teleport-sized step into a huge speed. For example,
            // 3 blocks in 0.2 s would read as 15 b/s.
            if (timeSec < 1.0) return; // too short a window to judge

            // Only horizontal distance counts, so falling or climbing never raises the speed. For
            // example, 33 blocks in 3.0 s gives 11 b/s, which is over the default 10.
            double bps = distXZ / timeSec;

            // Choose speed threshold: elytra-gliding players get their own
            // (much higher) threshold, otherwise the ground-run threshold
            // would constantly flag them.
            int threshold;
            if (player.isGliding()) {
                threshold = speedElytraThresholdBps;
            } else if (player.isFlying()) {
                // Allowed flight gets 2× the ground baseline.
                threshold = speedThresholdBps * 2;
            } else {
                threshold = speedThresholdBps;
            }

            UUID uuid = player.getUniqueId();
            if (bps > threshold && timeSec >= 1.0) {
                // The streak rises once per move event over the limit, not once per second. Any
                // single event under the limit resets it to 0, so the default of 3 means three
                // checks in a row.
                int streak = speedViolationStreak.merge(uuid, 1, Integer::sum);
                if (streak >= speedConsecutiveChecks) {
                    fireAlert(player, "SPEED",
                        String.format("%.1f blocks/sec for %.1fs (%d consecutive, threshold: %d%s)",
                            bps, timeSec, streak, threshold,
                            player.isGliding() ? ", elytra" : ""),
                        "MEDIUM");
                    // The streak is reset after an alert so the next alert needs another full run
                    // of violations.
                    speedViolationStreak.put(uuid, 0); // reset after firing
                }
            } else {
                speedViolationStreak.put(uuid, 0);
            }
        }
    }

    private void checkFly(Player player, long now) {
        UUID uuid = player.getUniqueId();

        // On ground or near ground — reset timer
        if (player.isOnGround() || isOnOrNearGround(player)) {
            lastOnGroundTime.put(uuid, now);
            return;
        }

        // Skip if player has legitimate flight capabilities
        if (player.isGliding()) return;
        if (player.isFlying()) return;
        if (player.getGameMode() == GameMode.CREATIVE) return;
        if (player.getGameMode() == GameMode.SPECTATOR) return;

        // Skip if player has levitation
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return;
        if (player.isInsideVehicle()) return; // rides deliver lift

        // Skip if player has slow falling (keeps them airborne for long periods).
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return;

        // Skip if riptiding (trident propulsion counts as flight-ish)
        if (player.isRiptiding()) return;

        Long lastGround = lastOnGroundTime.get(uuid);
        // The first airborne sample with no ground record only starts the clock. A player who
        // joins mid-air is not measured from zero.
        if (lastGround == null) {
            lastOnGroundTime.put(uuid, now);
            return;
        }

        // For example, ground at t=0 and a move at t=9500 ms gives 9.5 s, which is over the
        // default 8.0.
        double airTimeSec = (now - lastGround) / 1000.0;
        if (airTimeSec > flyMaxAirTimeSeconds) {
            fireAlert(player, "FLY",
                String.format("airborne for %.1fs (max: %.1fs)",
                    airTimeSec, flyMaxAirTimeSeconds),
                "HIGH");
            // Reset to avoid spam
            lastOnGroundTime.put(uuid, now);
        }
    }

    /** Check if the player is in water or there is solid ground 0.5 or 1 block below the player. */
    private boolean isOnOrNearGround(Player player) {
        if (player.isInWater()) return true;
        Block below = player.getLocation().subtract(0, 0.5, 0).getBlock();
        if (below.getType().isSolid()) return true;
        // Also check 1 block below (falling detection buffer)
        Block furtherBelow = player.getLocation().subtract(0, 1.0, 0).getBlock();
        return furtherBelow.getType().isSolid();
    }

    private void checkNuker(Player player, Deque<Long> times, long now) {
        synchronized (times) {
            if (times.size() < 10) return;

            // Count blocks broken in last 5 seconds
            long fiveSecondsAgo = now - 5000;
            // Breaks are kept for 30 s, but only the last 5 s are counted. For example, 45 breaks
            // in 5 s gives 9.0 b/s, which is over the default 8. At least 10 retained breaks are
            // needed first.
            long breaksInWindow = times.stream().filter(t -> t >= fiveSecondsAgo).count();
            double bps = breaksInWindow / 5.0;

            if (bps > nukerThresholdBps) {
                fireAlert(player, "NUKER",
                    String.format("%.1f blocks/sec over 5s (threshold: %d)",
                        bps, nukerThresholdBps),
                    "HIGH");
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  ALERT SYSTEM
    // ══════════════════════════════════════════════════════════════

    private void fireAlert(Player player, String detectionType, String evidence, String severity) {
        UUID uuid = player.getUniqueId();

        // Bail out early if this (player, type) has an active admin dismissal:
        // no console spam, no pings, no escalating offense counts.
        if (isDismissed(player.getName(), detectionType)) {
            if (plugin.isDebug()) {
                logger.info("[NovaAC] Suppressing " + detectionType + " for "
                    + player.getName() + " — active dismissal");
            }
            return;
        }

        // Cooldown check — prevent same type firing for same player within 10s.
        // The cooldown gate runs BEFORE the cross-category multiplier, so rapid
        // same-type repeats still collapse into one alert.
        Map<String, Long> playerCooldowns = alertCooldowns.computeIfAbsent(
            uuid, k -> new ConcurrentHashMap<>()
        );
        long now = System.currentTimeMillis();
        Long lastAlert = playerCooldowns.get(detectionType);
        // Cooldown is per player and per type. A REACH alert does not block a FLY alert.
        // Suppressed repeats do not count as offenses and are not recorded for the cross-category
        // window.
        if (lastAlert != null && now - lastAlert < ALERT_COOLDOWN_MS) {
            return; // too soon, skip
        }
        // The timestamp is stamped before any counting, so an alert that is later dropped by
        // flag-only mode still starts a fresh 10 s cooldown.
        playerCooldowns.put(detectionType, now);

        // ── Cross-category multiplier (optional, config-gated) ──
        // If enabled, a player who triggered a DIFFERENT category-type alert
        // within this window counts this one as 2× the offense weight.
        int increment = 1;
        if (crossCategoryEnabled) {
            Map<String, Long> recent = recentFlagTimestamps.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
            long cutoff = now - crossCategoryWindowMs;
            // Entries older than the window are pruned before the lookup, so the map holds at most
            // one timestamp per detection type and stays small. The same-type entry is skipped in
            // the match, so two alerts of one type never double each other.
            recent.entrySet().removeIf(e -> e.getValue() < cutoff);
            boolean hasRecentOtherCategory = recent.entrySet().stream()
                .anyMatch(e -> !e.getKey().equals(detectionType) && e.getValue() >= cutoff);
            if (hasRecentOtherCategory) {
                increment = 2;
                logger.warning("[NovaAC] Cross-category multiplier ACTIVE for "
                    + player.getName() + " (" + detectionType + " + recent "
                    + recent.keySet() + ")");
            }
            // This is written after the check, so the current type is never its own "other
            // category". A second, different type arriving within the window is the first alert to
            // be weighted 2.
            recent.put(detectionType, now);
        }

        // Increment offense counter (weighted by cross-category multiplier)
        Map<String, Integer> playerOffenses = offenseCount.computeIfAbsent(
            uuid, k -> new ConcurrentHashMap<>()
        );
        // The count returned here, after weighting, drives everything below: the console and admin
        // text, the graduated response tier and the stored action. With the multiplier a single
        // alert can move the count by 2, so a player at warning 3 with a kick limit of 3 can go
        // straight to offense 5.
        int count = playerOffenses.merge(detectionType, increment, Integer::sum);

        // Detector telemetry — increment flag counter. Kicks bump separately
        // below when graduated response is applied past the warning stage.
        detectorFlagCounts.merge(detectionType, 1L, Long::sum);
        rotateTelemetryWindowIfStale();

        String consoleMessage = String.format(
            "[NovaAC] %s: %s %s (offense #%d)",
            detectionType, player.getName(), evidence, count
        );
        logger.warning(consoleMessage);

        // Send a compact alert to ops and anyone with the alerts permission.
        String adminMessage = String.format(
            "§c[NovaAC] §e%s: §f%s §7%s §8(#%d)",
            detectionType, player.getName(), evidence, count
        );
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.isOp() || admin.hasPermission("nova.anticheat.alerts")) {
                admin.sendMessage(adminMessage);
            }
        }

        // Forward to the analytics endpoint (fire-and-forget)
        if (serverLogger != null) {
            sendAnalyticsAlert(player.getName(), detectionType, evidence, severity, count);
        }

        // WhatsApp notification on every offense.
        if (plugin.getWhatsApp() != null) {
            plugin.getWhatsApp().onCheatAlert(player.getName(), detectionType, count);
        }

        // Graduated response — influenced by advanced-detector flag-only mode.
        //
        // For KILLAURA or NOFALL (or FLY tagged "[advanced]"), flag-only mode
        // bypasses graduated response entirely: no warn, no kick, no ban. The
        // admin still sees the alert.
        boolean isAdvancedDetector =
            "KILLAURA".equals(detectionType)
         || "NOFALL".equals(detectionType)
         || ("FLY".equals(detectionType) && evidence != null && evidence.startsWith("[advanced]"));
        // Flag-only suppression only applies when both switches are on. With flag-only mode off,
        // the advanced detectors escalate like any other type. With graduated response off,
        // nothing escalates and the else branch logs only for the advanced ones.
        if (graduatedResponse && !(advancedFlagOnlyMode && isAdvancedDetector)) {
            applyGraduatedResponse(player, detectionType, count);
            // The kick counter also counts the ban tier (count past warnings plus kicks), because
            // that path kicks the player too. Every later alert from an already-banned count also
            // adds to it.
            if (count > maxWarningsBeforeKick) {
                detectorKickCounts.merge(detectionType, 1L, Long::sum);
            }
        } else if (advancedFlagOnlyMode && isAdvancedDetector) {
            // Log flag-only suppression so it shows up in the audit trail.
            logger.info("[NovaAC] flag-only-mode ACTIVE for advanced detector "
                + detectionType + " — would have escalated graduated response (count=" + count + ")");
        }

        // Record the alert in the database (fire-and-forget).
        if (db != null) {
            String dbSeverity;
            // The stored severity comes from the offense count, not from the severity argument.
            // For example, count 1–2 gives LOW, 3–4 gives MEDIUM and 5 or more gives HIGH.
            if (count >= 5) {
                dbSeverity = "HIGH";
            } else if (count >= 3) {
                dbSeverity = "MEDIUM";
            } else {
                dbSeverity = "LOW";
            }

            String actionTaken;
            // This mirrors the tiers in applyGraduatedResponse. With the defaults 3 and 3, counts
            // 1–3 give WARN, 4–6 give KICK and 7 or more give BAN. It is recorded even when the
            // response was suppressed or disabled, so it is the tier the count reached, not the
            // action taken.
            if (count > maxWarningsBeforeKick + maxKicksBeforeBan) {
                actionTaken = "BAN";
            } else if (count > maxWarningsBeforeKick) {
                actionTaken = "KICK";
            } else {
                actionTaken = "WARN";
            }

            // The locals are copied into effectively-final variables so the async lambda can
            // capture them.
            String pName = player.getName();
            String fDetType = detectionType;
            String fEvidence = evidence;
            String fSev = dbSeverity;
            int fCount = count;
            String fAction = actionTaken;
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                db.logAnticheatAlert(pName, fDetType, fEvidence, fSev, fCount, fAction);
            });
        }
    }

    private void applyGraduatedResponse(Player player, String detectionType, int offenseNumber) {
        // The tiers are 1..W give a warning, W+1..W+K give a kick and anything above gives a temp
        // ban. For example, with W=3 and K=3, offense 5 is "kick 2/3" and offense 7 is a ban.
        if (offenseNumber <= maxWarningsBeforeKick) {
            // Warning to the flagged player
            Bukkit.getScheduler().runTask(plugin, () -> {
                player.sendMessage("§c[Nova AntiCheat] §eWarning: Suspicious activity detected ("
                    + detectionType + "). Warning " + offenseNumber + "/" + maxWarningsBeforeKick);
            });
        } else if (offenseNumber <= maxWarningsBeforeKick + maxKicksBeforeBan) {
            // Kick
            int kickNumber = offenseNumber - maxWarningsBeforeKick;
            // Kicks and bans are scheduled onto the main thread because fireAlert can be reached
            // from the async join task's state and must not touch the player off-thread.
            Bukkit.getScheduler().runTask(plugin, () ->
                player.kick(Component.text(
                    "Kicked by Nova AntiCheat: " + detectionType
                    + " (kick " + kickNumber + "/" + maxKicksBeforeBan + ")"
                ).color(NamedTextColor.RED))
            );
            logger.warning("[NovaAC] Kicked " + player.getName()
                + " for " + detectionType + " (kick " + kickNumber + "/" + maxKicksBeforeBan + ")");
        } else {
            // Temp ban — 30 minutes, auto-unbans after expiry via Bukkit's BanList.
            final String banReason = "Temp banned by Nova AntiCheat: " + detectionType;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // 30 minutes from now
                Date expiry = new Date(System.currentTimeMillis() + (30L * 60L * 1000L));
                // This is a name ban with an expiry. The ban list drops it after 30 minutes, and
                // onPlayerLogin later notices the player is no longer listed.
                Bukkit.getBanList(BanList.Type.NAME).addBan(
                        player.getName(), banReason, expiry, "NovaAntiCheat"
                );
                player.kick(
                    Component.text("Temp banned (30 min) by Nova AntiCheat: " + detectionType)
                        .color(NamedTextColor.RED)
                );
            });
            logger.warning("[NovaAC] Temp banned " + player.getName()
                + " for 30 min: " + detectionType);
            if (plugin.getGlobalBanRegistry() != null) plugin.getGlobalBanRegistry().publishBan(player.getName(), player.getUniqueId().toString(), "ban", banReason, "30 minutes", "AntiCheat:" + detectionType, plugin.getConfig().getString("network.node-id", "local"), null);
            if (plugin.getWhatsApp() != null) plugin.getWhatsApp().onBanIssued(player.getName(), banReason, "AntiCheat:" + detectionType);
            // Report the ban.
            BanReporter.reportBan(plugin, player.getName(), banReason,
                "AntiCheat:" + detectionType, "30 minutes");
        }
    }

    // ── Per-player per-type dismissal ─────────────────────────────────

    /**
     * Dismiss a specific detection-type for a specific player for {@code minutes}
     * (clamped to 1..1440). Returns true if the dismissal was laid, false if
     * an argument is null or the type isn't in DISMISSABLE_TYPES.
     */
    public boolean dismissFor(String playerName, String detectionType, long minutes) {
        if (playerName == null || detectionType == null) return false;
        String type = detectionType.toUpperCase(Locale.ROOT);
        if (!DISMISSABLE_TYPES.contains(type)) return false;
        // The duration is clamped to 1..1440 minutes. For example, 0 becomes 1 minute and 2000
        // becomes 24 hours.
        if (minutes < 1) minutes = 1;
        if (minutes > 1440) minutes = 1440; // cap at 24h
        // The key format must match isDismissed: the lower-cased name, "::", then the upper-cased
        // type.
        String key = playerName.toLowerCase(Locale.ROOT) + "::" + type;
        long expiry = System.currentTimeMillis() + minutes * 60_000L;
        dismissals.put(key, expiry);

        // Reset the in-memory offense counter and cooldown for this type
        // immediately if the player is online.
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Only the in-memory counter for this type is dropped. Stored counts come back from
            // the database on the next join.
            if (!p.getName().equalsIgnoreCase(playerName)) continue;
            UUID uuid = p.getUniqueId();
            Map<String, Integer> offenses = offenseCount.get(uuid);
            if (offenses != null) offenses.remove(type);
            Map<String, Long> cooldowns = alertCooldowns.get(uuid);
            if (cooldowns != null) cooldowns.remove(type);
            break;
        }
        logger.info("[NovaAC] Dismissed " + type + " for " + playerName
            + " (" + minutes + " min) — offense counter reset");
        return true;
    }

    /** True if this (playerName, type) has a live dismissal at this moment. */
    public boolean isDismissed(String playerName, String detectionType) {
        if (playerName == null || detectionType == null) return false;
        String key = playerName.toLowerCase(Locale.ROOT)
            + "::" + detectionType.toUpperCase(Locale.ROOT);
        Long expiry = dismissals.get(key);
        if (expiry == null) return false;
        // An expired entry is removed only when it is looked up. There is no scheduled sweep.
        if (expiry < System.currentTimeMillis()) {
            dismissals.remove(key); // lazy cleanup
            return false;
        }
        return true;
    }

    // ── Public API for External Modules ──────────────────────────────

    /**
     * Get a player's current offense counts.
     *
     * @param uuid the player's UUID
     * @return map of detection type -> offense count, or null if no offenses
     */
    public Map<String, Integer> getOffenseCounts(UUID uuid) {
        // This returns the live map, not a copy, so callers see later changes and can alter it.
        return offenseCount.get(uuid);
    }

    // ══════════════════════════════════════════════════════════════
    //  DETECTOR TELEMETRY & ADVANCED FLAG-ONLY GATE
    // ══════════════════════════════════════════════════════════════

    /** Reset the in-memory detector telemetry once the 24h window has passed. */
    private void rotateTelemetryWindowIfStale() {
        long now = System.currentTimeMillis();
        // Rotation happens only when an alert fires. After a quiet day the first new flag clears
        // both maps, and the window then restarts from that moment.
        if (now - detectorTelemetryWindowStartMs > 86_400_000L) {
            detectorFlagCounts.clear();
            detectorKickCounts.clear();
            // Both counters are cleared together so the kick/flag gap always covers the same span.
            detectorTelemetryWindowStartMs = now;
        }
    }

    /**
     * Snapshot of per-detector flag counts (last ~24h). Returns a detached
     * map — safe to iterate without locking.
     */
    public Map<String, Long> getDetectorFlagCounts() {
        return new HashMap<>(detectorFlagCounts);
    }

    /** Snapshot of per-detector kick counts (last ~24h) — see getDetectorFlagCounts. */
    public Map<String, Long> getDetectorKickCounts() {
        return new HashMap<>(detectorKickCounts);
    }

    /** True if advanced detectors (KILLAURA / NOFALL / advanced FLY) are in flag-only mode. */
    public boolean isAdvancedFlagOnlyMode() { return advancedFlagOnlyMode; }

    /** Toggle advanced-detector flag-only mode at runtime; persists to config. */
    public void setAdvancedFlagOnlyMode(boolean v) {
        this.advancedFlagOnlyMode = v;
        plugin.getConfig().set("anticheat.advanced.flag-only-mode", v);
        plugin.saveConfig();
    }

    /**
     * Reset all offense state for a player: in-memory tracking, dismissals,
     * and the persisted xray stats and anticheat alerts. Returns true if
     * anything was actually cleared.
     */
    public boolean resetPlayerOffenses(String playerName) {
        if (playerName == null || playerName.isEmpty()) return false;
        boolean cleared = false;

        // Resolve UUID — may be offline, so check multiple paths.
        UUID uuid = null;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(playerName)) {
                uuid = p.getUniqueId();
                break;
            }
        }
        if (uuid == null) {
            OfflinePlayer off = Bukkit.getOfflinePlayer(playerName);
            // An offline name that has never joined gives no UUID. Then nothing at all is cleared,
            // including dismissals and stored rows, and false is returned.
            if (off.hasPlayedBefore()) uuid = off.getUniqueId();
        }

        // 1. In-memory state.
        if (uuid != null) {
            if (offenseCount.remove(uuid) != null) cleared = true;
            if (alertCooldowns.remove(uuid) != null) cleared = true;
            // These rebuild from new movement/input — clearing them is safe
            // and gives a clean slate for the re-check cycle.
            clickTimestamps.remove(uuid);
            positionHistory.remove(uuid);
            blockBreakTimes.remove(uuid);
            lastOnGroundTime.remove(uuid);
            speedViolationStreak.remove(uuid);
            interactTimestamps.remove(uuid);
            miningStats.remove(uuid);
            // Dismissals for THIS player across detection types — clear so
            // nothing is hidden while they re-verify.
            String prefix = playerName.toLowerCase(Locale.ROOT) + "::";
            // The prefix includes "::", so clearing "bob" never touches the dismissals for
            // "bobby".
            dismissals.keySet().removeIf(k -> k.startsWith(prefix));

            // 2. Persistent DB state — xray stats and stored anticheat alerts,
            // otherwise offense counts would be restored on the next join.
            if (db != null) {
                String uuidStr = uuid.toString();
                String pName = playerName;
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    db.clearXrayStats(uuidStr);
                    db.clearAnticheatAlerts(pName);
                });
                // This is set as soon as the clear is queued, so a player with no other state
                // still returns true whenever a database is present.
                cleared = true;
            }
        }

        if (cleared) {
            logger.info("[NovaAC] Reset ALL offense state for " + playerName
                + " (uuid=" + uuid + ") — graduated response starts from 0");
        }
        return cleared;
    }

    /**
     * AntiCheat has no persistent bypass set — exemption is the permission
     * node checked in isExempt(). This only logs a console audit line.
     */
    public void addBypass(String playerName) {
        if (playerName == null || playerName.isEmpty()) return;
        logger.info("[NovaAC] Bypass granted for " + playerName
            + " via dashboard whitelist tool");
    }

    /**
     * In-memory flush: wipe offense/cooldown/data state for every player,
     * as if the server had been restarted.
     *
     * NOTE: DB-persisted offenses are NOT cleared here.
     */
    public void clearAllOffenses() {
        int count = offenseCount.size();
        offenseCount.clear();
        alertCooldowns.clear();
        clickTimestamps.clear();
        positionHistory.clear();
        blockBreakTimes.clear();
        lastOnGroundTime.clear();
        speedViolationStreak.clear();
        interactTimestamps.clear();
        miningStats.clear();
        dismissals.clear();
        logger.info("[NovaAC] NUCLEAR RESET — cleared all in-memory offense "
            + "state for " + count + " players");
    }

    // ══════════════════════════════════════════════════════════════
    //  AUTOMATIC PARDON DETECTION
    // ══════════════════════════════════════════════════════════════

    /**
     * Detects when an admin runs a pardon from console and automatically
     * resets the player's offense state so the player gets a fresh start.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if (!enabled) return;
        String cmd = event.getCommand().trim().toLowerCase(Locale.ROOT);
        // Catch "pardon <name>", but not "pardon-ip"
        if (cmd.startsWith("pardon ") && !cmd.startsWith("pardon-ip ")) {
            // The offset of 7 is the length of "pardon ". The name is taken from the original
            // command so its case is kept, and the later lookups match it case-insensitively.
            String pardoned = event.getCommand().trim().substring(7).trim();
            if (!pardoned.isEmpty()) {
                // Run after a short delay so the pardon has time to apply
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // A delay of 5 ticks lets the console pardon take effect before the state is
                    // wiped.
                    resetPlayerOffenses(pardoned);
                    logger.info("[NovaAC] Auto-cleared offense state for "
                        + pardoned + " — pardon detected via console command");
                }, 5L);
            }
        }
    }

    /**
     * When an offense-tracked player logs in, double-check that they're
     * still actually banned. If they were pardoned while offline (ban list
     * no longer contains them), clear their state so the graduated response
     * starts fresh.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (!enabled) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Only check players with existing offense state
        Map<String, Integer> playerOffenses = offenseCount.get(uuid);
        // Only players with counts in memory are checked. A player whose state lives only in the
        // database is not reset here, because the join task has not run yet.
        if (playerOffenses == null || playerOffenses.isEmpty()) return;

        // If they're still on the ban list, nothing to do
        if (Bukkit.getBanList(BanList.Type.NAME).isBanned(player.getName())) return;

        // Player has offense state but isn't banned — likely pardoned offline.
        // Clear if their max offense reached the ban tier
        int maxOffense = playerOffenses.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        // Counts in the warning and kick tiers are kept (kicks carry over to the ban). Only players
        // who reached ban level and are now unbanned are reset.
        if (maxOffense > maxWarningsBeforeKick + maxKicksBeforeBan) {
            resetPlayerOffenses(player.getName());
            logger.info("[NovaAC] Auto-cleared stale offense state for "
                + player.getName() + " on login — was pardoned while offline (max offense was " + maxOffense + ")");
        }
    }

    /**
     * Send anti-cheat alert as JSON to the configured analytics URL.
     * Async — never blocks the main thread.
     */
    private void sendAnalyticsAlert(String playerName, String type, String evidence,
                                     String severity, int offense) {
        String analyticsUrl = plugin.getConfig().getString("logging.railway-url", "");
        // An empty URL turns the analytics post off.
        if (analyticsUrl.isEmpty()) return;

        String json = String.format(
            "{\"type\":\"anticheat_alert\",\"player\":\"%s\",\"detection\":\"%s\"," +
            "\"evidence\":\"%s\",\"severity\":\"%s\",\"offense\":%d," +
            "\"timestamp\":\"%s\",\"server\":\"nova-official\"}",
            StringEscape.json(playerName), StringEscape.json(type),
            StringEscape.json(evidence), StringEscape.json(severity),
            offense, Instant.now().toString()
        );

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) URI.create(analyticsUrl).toURL().openConnection();
                // This is applied before any other setup of the connection.
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                // The 2 s timeouts bound how long each async worker can be held by a slow
                // endpoint.
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code is what completes the request. The body is never read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                // Failures are only logged in debug mode, so an unreachable endpoint stays silent
                // otherwise.
                if (plugin.isDebug()) {
                    logger.warning("[NovaAC] Failed to send analytics alert: " + e.getMessage());
                }
            }
        });
    }

    // ── Player Exemptions ────────────────────────────────────────────

    private boolean isExempt(Player player) {
        // OPs exempt if configured
        if (exemptOps && player.isOp()) return true;

        // Permission-based bypass
        if (player.hasPermission("nova.anticheat.bypass")) return true;

        // Bedrock players exempt (inherently different input methods)
        if (PlatformDetect.isBedrock(player)) return true;

        // Creative/Spectator exempt
        GameMode gm = player.getGameMode();
        // Creative and spectator players are exempt from every check routed through here. This
        // makes the creative reach limit and the game-mode skips in checkFly unreachable from
        // these paths.
        return gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR;
    }

    // ── Cleanup ──────────────────────────────────────────────────────

    private void cleanupStaleData() {
        long cutoff = System.currentTimeMillis() - 60_000;

        clickTimestamps.forEach((uuid, timestamps) -> {
            synchronized (timestamps) {
                timestamps.removeIf(t -> t < cutoff);
            }
        });
        // Remove empty entries
        clickTimestamps.entrySet().removeIf(e -> e.getValue().isEmpty());
        // Position histories are never trimmed by age, only removed once empty. In practice they
        // stay until quit or reset.
        positionHistory.entrySet().removeIf(e -> {
            synchronized (e.getValue()) { return e.getValue().isEmpty(); }
        });
        blockBreakTimes.forEach((uuid, times) -> {
            synchronized (times) {
                while (!times.isEmpty() && times.peekFirst() < cutoff) {
                    times.pollFirst();
                }
            }
        });
        blockBreakTimes.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Clean up interact timestamps
        interactTimestamps.forEach((uuid, timestamps) -> {
            synchronized (timestamps) {
                while (!timestamps.isEmpty() && timestamps.peekFirst() < cutoff) {
                    timestamps.pollFirst();
                }
            }
        });
        interactTimestamps.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Clean up ground times for disconnected players
        lastOnGroundTime.entrySet().removeIf(e -> Bukkit.getPlayer(e.getKey()) == null);

        // Clean up mining stats for disconnected players (data already saved on quit)
        miningStats.entrySet().removeIf(e -> Bukkit.getPlayer(e.getKey()) == null);

        // NOTE: Do NOT remove offenseCount or alertCooldowns here.
        // offenseCount persists across sessions for progressive enforcement.
        // alertCooldowns are cleared on quit in onPlayerQuit().
    }
}
