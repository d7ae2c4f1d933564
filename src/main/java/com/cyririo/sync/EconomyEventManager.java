package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages time-based bonus events that multiply mob kill money rewards.
 * <p>
 * Events are stored in config.yml under {@code economy.events} and checked
 * every 30 seconds. When an event starts/ends, the system can broadcast
 * an action bar + chat message to all online players across all servers.
 */
public class EconomyEventManager {

    private final NovaSyncPlugin plugin;
    private BukkitTask tickTask;

    /** All events loaded from config (immutable snapshot on each tick). */
    private final CopyOnWriteArrayList<BonusEvent> events = new CopyOnWriteArrayList<>();

    /** Set of event IDs that have been announced as started (avoids duplicate broadcasts). */
    private final Set<String> announcedStart = ConcurrentHashMap.newKeySet();

    /** Set of event IDs that have been announced as ended. */
    private final Set<String> announcedEnd = ConcurrentHashMap.newKeySet();

    // ─── Formatters ──────────────────────────────────────────────────────────

    private static final DateTimeFormatter DISPLAY_FMT =
            DateTimeFormatter.ofPattern("MMM dd HH:mm").withZone(ZoneId.systemDefault());

    // ─── Hostile mob types for "hostile" filter ──────────────────────────────

    private static final Set<EntityType> HOSTILE_MOBS = Set.of(
            EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER,
            EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED, EntityType.WITHER_SKELETON,
            EntityType.CREEPER, EntityType.SPIDER, EntityType.CAVE_SPIDER, EntityType.ENDERMAN,
            EntityType.ENDERMITE, EntityType.WITCH, EntityType.BLAZE, EntityType.MAGMA_CUBE,
            EntityType.SLIME, EntityType.GHAST, EntityType.PIGLIN, EntityType.PIGLIN_BRUTE,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.HOGLIN, EntityType.ZOGLIN,
            EntityType.PHANTOM, EntityType.PILLAGER, EntityType.VINDICATOR,
            EntityType.EVOKER, EntityType.RAVAGER, EntityType.VEX, EntityType.SHULKER,
            EntityType.GUARDIAN, EntityType.ELDER_GUARDIAN, EntityType.WARDEN,
            EntityType.SILVERFISH, EntityType.BREEZE, EntityType.ENDER_DRAGON, EntityType.WITHER
    );

    public EconomyEventManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    /** Start the periodic tick that checks for event start/end transitions. */
    public void start() {
        // Cancels any previous timer so repeated start calls never leave two ticks running.
        stop();
        loadFromConfig();
        // Check every 30 seconds (600 ticks)
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 600L, 600L);
        plugin.getLogger().fine("[EconomyEvents] Started with " + events.size() + " event(s)");
    }

    /** Stop the periodic tick task. */
    public void stop() {
        if (tickTask != null) {
            try { tickTask.cancel(); } catch (Throwable ignored) {}
            tickTask = null;
        }
    }

    // ─── Config Persistence ──────────────────────────────────────────────────

    /** Load events from config.yml at {@code economy.events}. */
    @SuppressWarnings("unchecked")
    public void loadFromConfig() {
        // Announcement state is cleared along with the list, so a reload re-announces any event
        // that is currently active; an event already over (and not rescheduled by a repeat)
        // counts as announced, so its end is not announced again after a restart.
        events.clear();
        announcedStart.clear();
        announcedEnd.clear();

        List<?> raw = plugin.getConfig().getList("economy.events");
        if (raw == null) return;

        for (Object obj : raw) {
            if (obj instanceof Map<?, ?> map) {
                // Entries that are not maps, or whose values have the wrong types, are dropped
                // silently; fromMap returns null for those.
                BonusEvent evt = BonusEvent.fromMap((Map<String, Object>) map);
                if (evt != null) events.add(evt);
                if (evt != null && System.currentTimeMillis() >= evt.endMs && computeNextStart(evt) < 0) announcedEnd.add(evt.id);
            }
        }
    }

    /** Save current events list back to config.yml. */
    public void saveToConfig() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (BonusEvent evt : events) list.add(evt.toMap());
        plugin.getConfig().set("economy.events", list);
        plugin.saveConfig();
    }

    // ─── Core Query: Get Active Multiplier ───────────────────────────────────

    /**
     * Returns the combined active bonus multiplier for a given mob type.
     * If multiple events are active, multipliers are multiplied together.
     * Returns 1.0 if no events are active.
     */
    public double getActiveMultiplier(EntityType mobType) {
        long now = System.currentTimeMillis();
        double multiplier = 1.0;
        for (BonusEvent evt : events) {
            // Active events stack multiplicatively: two matching 2x events give 4x, and a
            // multiplier below 1 reduces rewards.
            if (evt.isActive(now) && evt.appliesTo(mobType)) {
                multiplier *= evt.multiplier;
            }
        }
        return multiplier;
    }

    /** Get a copy of all events. */
    public List<BonusEvent> getAllEvents() {
        return new ArrayList<>(events);
    }

    // ─── CRUD Operations ─────────────────────────────────────────────────────

    /** Create a new event and persist to config. Returns the generated event ID. */
    public String createEvent(String name, double multiplier, long startMs, long endMs,
                              String mobs, boolean broadcast, String repeat) {
        // Eight hex characters of a random UUID; collisions are not checked against existing IDs.
        String id = UUID.randomUUID().toString().substring(0, 8);
        BonusEvent evt = new BonusEvent(id, name, multiplier, startMs, endMs, mobs, broadcast, repeat);
        events.add(evt);
        saveToConfig();
        plugin.getLogger().info("[EconomyEvents] Created event '" + name + "' (id=" + id
                + ", mult=" + multiplier + "x, mobs=" + mobs + ", repeat=" + repeat + ")");
        return id;
    }

    /** Update an existing event by ID. Returns true if found and updated. */
    public boolean editEvent(String id, String name, double multiplier, long startMs, long endMs,
                             String mobs, boolean broadcast, String repeat) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).id.equals(id)) {
                BonusEvent updated = new BonusEvent(id, name, multiplier, startMs, endMs,
                        mobs, broadcast, repeat);
                events.set(i, updated);
                // Reset announcement flags so it can re-announce if needed
                announcedStart.remove(id);
                announcedEnd.remove(id);
                saveToConfig();
                plugin.getLogger().info("[EconomyEvents] Edited event '" + name + "' (id=" + id + ")");
                return true;
            }
        }
        return false;
    }

    /** Delete an event by ID. Returns true if found and removed. */
    public boolean deleteEvent(String id) {
        // Removes every event with this ID, which matters if duplicate IDs were loaded from
        // config.
        boolean removed = events.removeIf(e -> e.id.equals(id));
        if (removed) {
            announcedStart.remove(id);
            announcedEnd.remove(id);
            saveToConfig();
            plugin.getLogger().info("[EconomyEvents] Deleted event id=" + id);
        }
        return removed;
    }

    // ─── Tick (every 30s) ────────────────────────────────────────────────────

    private void tick() {
        long now = System.currentTimeMillis();
        boolean changed = false;

        for (BonusEvent evt : events) {
            // Check for START
            if (now >= evt.startMs && now < evt.endMs && !announcedStart.contains(evt.id)) {
                announcedStart.add(evt.id);
                if (evt.broadcast) {
                    String endTimeStr = DISPLAY_FMT.format(Instant.ofEpochMilli(evt.endMs));
                    String msg = "§6§l[BONUS] §e" + evt.name + " §7started — §a"
                            + evt.multiplier + "x §7money on mob kills until " + endTimeStr;
                    broadcastEventMessage(msg);
                }
                plugin.getLogger().info("[EconomyEvents] Event '" + evt.name
                        + "' STARTED (mult=" + evt.multiplier + "x, ends=" + Instant.ofEpochMilli(evt.endMs) + ")");
            }

            // Check for END
            if (now >= evt.endMs && !announcedEnd.contains(evt.id)) {
                announcedEnd.add(evt.id);
                if (evt.broadcast) {
                    String msg = "§6§l[BONUS] §e" + evt.name + " §7has ended. Mob kill rewards are back to normal.";
                    broadcastEventMessage(msg);
                }
                plugin.getLogger().info("[EconomyEvents] Event '" + evt.name + "' ENDED");

                // Handle repeating events — reschedule by creating next instance
                if (!"none".equalsIgnoreCase(evt.repeat) && evt.repeat != null && !evt.repeat.isEmpty()) {
                    long duration = evt.endMs - evt.startMs;
                    // Returns -1 for an unknown repeat value, in which case the event stays as is
                    // and its end stays announced.
                    long newStart = computeNextStart(evt);
                    if (newStart > 0) {
                        BonusEvent next = new BonusEvent(evt.id, evt.name, evt.multiplier,
                                newStart, newStart + duration, evt.mobs, evt.broadcast, evt.repeat);
                        // Replace this event with its next occurrence (reuse same ID)
                        int idx = events.indexOf(evt);
                        if (idx >= 0) events.set(idx, next);
                        // Clear announcement flags so it can announce again
                        announcedStart.remove(evt.id);
                        announcedEnd.remove(evt.id);
                        changed = true;
                        plugin.getLogger().info("[EconomyEvents] Recurring event '" + evt.name
                                + "' rescheduled to " + Instant.ofEpochMilli(newStart));
                    }
                }
                // Set even for non-repeating events so the end is persisted once; the config is
                // saved at most once per tick.
                changed = true;
            }
        }

        if (changed) saveToConfig();
    }

    /** Compute the next start time for a recurring event. */
    private long computeNextStart(BonusEvent evt) {
        long duration = evt.endMs - evt.startMs;
        long interval;
        switch (evt.repeat.toLowerCase()) {
            case "daily"   -> interval = 24 * 60 * 60 * 1000L;
            case "weekly"  -> interval = 7 * 24 * 60 * 60 * 1000L;
            // Monthly is a fixed 30 days, not a calendar month, so occurrences drift against
            // calendar dates.
            case "monthly" -> interval = 30 * 24 * 60 * 60 * 1000L;
            default -> { return -1; }
        }
        long now = System.currentTimeMillis();
        long next = evt.startMs + interval;
        // Advance until the next occurrence has not already ended
        while (next + duration < now) next += interval;
        return next;
    }

    // ─── Broadcasting ────────────────────────────────────────────────────────

    private void broadcastEventMessage(String msg) {
        // Action bar via Adventure
        Component actionbar = Component.text(msg.replaceAll("§.", ""));

        // Player messaging is handed to the main thread, while the cross-server broadcast below
        // runs on the calling thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                try {
                    p.sendMessage(msg);
                    p.sendActionBar(actionbar);
                    // One player failing does not stop delivery to the rest.
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.2f);
                } catch (Throwable ignored) {}
            }
        });

        // Cross-server broadcast
        try {
            String cleanMsg = msg.replaceAll("§.", "");
            plugin.broadcastVoiceAnnouncement(cleanMsg, false);
        } catch (Throwable t) {
            plugin.getLogger().warning("[EconomyEvents] Cross-server broadcast failed: " + t.getMessage());
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // BONUS EVENT DATA CLASS
    // ═════════════════════════════════════════════════════════════════════════

    public static class BonusEvent {
        public final String id;
        public final String name;
        public final double multiplier;
        public final long startMs;
        public final long endMs;
        public final String mobs;       // "all", "hostile", "passive", or comma-separated types
        public final boolean broadcast; // Whether to broadcast start/end messages
        public final String repeat;     // "none", "daily", "weekly", "monthly"

        public BonusEvent(String id, String name, double multiplier, long startMs, long endMs,
                          String mobs, boolean broadcast, String repeat) {
            this.id = id;
            this.name = name;
            this.multiplier = multiplier;
            this.startMs = startMs;
            this.endMs = endMs;
            // Null mobs and repeat are normalised so appliesTo and the repeat handling can call
            // methods on them.
            this.mobs = mobs != null ? mobs : "all";
            this.broadcast = broadcast;
            this.repeat = repeat != null ? repeat : "none";
        }

        public boolean isActive(long now) {
            return now >= startMs && now < endMs;
        }

        /** Check if this event applies to the given mob type based on the mobs filter. */
        public boolean appliesTo(EntityType type) {
            if ("all".equalsIgnoreCase(mobs)) return true;
            if ("hostile".equalsIgnoreCase(mobs)) return HOSTILE_MOBS.contains(type);
            // Passive means anything not in the hostile set, including non-living types if they
            // are ever passed in.
            if ("passive".equalsIgnoreCase(mobs)) return !HOSTILE_MOBS.contains(type);
            // Comma-separated list of entity type names
            String typeName = type.name().toLowerCase();
            // Names are compared case-insensitively to the enum constant name, e.g. "zombie,
            // Creeper" matches ZOMBIE and CREEPER.
            for (String mob : mobs.split(",")) {
                if (mob.trim().equalsIgnoreCase(typeName)) return true;
            }
            return false;
        }

        /** Returns the status string: upcoming, active or expired. */
        public String getStatus(long now) {
            if (now < startMs) return "upcoming";
            // Uses the same half-open window as isActive: active at startMs, expired exactly at
            // endMs.
            if (now >= startMs && now < endMs) return "active";
            return "expired";
        }

        // ─── Serialization ───────────────────────────────────────────────

        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("multiplier", multiplier);
            m.put("startMs", startMs);
            m.put("endMs", endMs);
            m.put("mobs", mobs);
            m.put("broadcast", broadcast);
            m.put("repeat", repeat);
            return m;
        }

        public static BonusEvent fromMap(Map<String, Object> m) {
            try {
                // A missing ID gets a fresh random one on every load until the config is saved
                // again.
                String id = String.valueOf(m.getOrDefault("id", UUID.randomUUID().toString().substring(0, 8)));
                String name = String.valueOf(m.getOrDefault("name", "Unnamed"));
                // Any cast failure here, such as a string multiplier, is caught below and drops
                // the whole entry.
                double multiplier = ((Number) m.getOrDefault("multiplier", 2.0)).doubleValue();
                long startMs = ((Number) m.getOrDefault("startMs", 0L)).longValue();
                long endMs = ((Number) m.getOrDefault("endMs", 0L)).longValue();
                String mobs = String.valueOf(m.getOrDefault("mobs", "all"));
                // A missing broadcast key defaults to true; a non-boolean value throws and drops
                // the entry.
                boolean broadcast = m.containsKey("broadcast") ? (boolean) m.get("broadcast") : true;
                String repeat = String.valueOf(m.getOrDefault("repeat", "none"));
                return new BonusEvent(id, name, multiplier, startMs, endMs, mobs, broadcast, repeat);
            } catch (Throwable t) {
                return null;
            }
        }

        /** Serialize to a JSON string including the current status. */
        public String toJson() {
            long now = System.currentTimeMillis();
            return "{\"id\":\"" + StringEscape.json(id) + "\""
                    + ",\"name\":\"" + StringEscape.json(name) + "\""
                    + ",\"multiplier\":" + multiplier
                    + ",\"startMs\":" + startMs
                    + ",\"endMs\":" + endMs
                    + ",\"mobs\":\"" + StringEscape.json(mobs) + "\""
                    + ",\"broadcast\":" + broadcast
                    + ",\"repeat\":\"" + StringEscape.json(repeat) + "\""
                    + ",\"status\":\"" + getStatus(now) + "\"}";
        }
    }
}
