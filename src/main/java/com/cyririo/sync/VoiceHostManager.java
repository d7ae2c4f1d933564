package com.cyririo.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.YearMonth;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;

/**
 * Book-keeping for the browser voice this server hosts. Once a minute it logs each relay session
 * in voice_session_log (a row when it starts, ended_at once it is gone) and, while any session is
 * live, adds the elapsed seconds to this machine's monthly row in ns_voice_quota_usage (machine
 * hash, licence-key hash, yyyy-MM).
 */
public final class VoiceHostManager {

    private final NovaSyncPlugin plugin;
    /** "uuid:connectedAtMs" of each logged live session → its voice_session_log id. */
    private final Map<String, Long> open = new ConcurrentHashMap<>();
    /**
     * Set at construction, so the first tick counts the time since the manager was created.
     */
    private long lastTickMs = System.currentTimeMillis();

    public VoiceHostManager(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        // Runs off the main thread every 1200 ticks (60 s), first after one minute.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::tick, 1200L, 1200L);
    }

    private void tick() {
        long now = System.currentTimeMillis();
        long elapsedSec = (now - lastTickMs) / 1000L;
        lastTickMs = now;
        VoiceRelay relay = plugin.getVoiceRelay();
        DatabaseManager db = plugin.getDatabaseManager();
        if (relay == null || db == null) return;
        try {
            List<VoiceRelay.SessionView> live = relay.listActiveSessions();
            Set<String> seen = new HashSet<>();
            Connection conn = db.getConnection();
            // Every statement in this tick runs while holding the lock on the shared connection
            // object.
            synchronized (conn) {
                for (VoiceRelay.SessionView s : live) {
                    // Includes the connect time, so a player who reconnects gets a new log row.
                    String key = s.playerUuid() + ":" + s.connectedAtMs();
                    seen.add(key);
                    if (open.containsKey(key)) continue;
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO voice_session_log (uuid, player_name, started_at, source) VALUES (?, ?, ?, ?)",
                            Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, s.playerUuid());
                        ps.setString(2, s.playerName());
                        ps.setLong(3, s.connectedAtMs());
                        ps.setString(4, s.clientKind());
                        ps.executeUpdate();
                        try (ResultSet rs = ps.getGeneratedKeys()) { if (rs.next()) open.put(key, rs.getLong(1)); }
                    }
                }
                // Open entries whose sessions are no longer live get ended_at set to this tick's
                // time.
                for (Map.Entry<String, Long> e : open.entrySet()) {
                    if (seen.contains(e.getKey())) continue;
                    try (PreparedStatement ps = conn.prepareStatement("UPDATE voice_session_log SET ended_at = ? WHERE id = ?")) {
                        ps.setLong(1, now);
                        ps.setLong(2, e.getValue());
                        ps.executeUpdate();
                    }
                    open.remove(e.getKey());
                }
                // Adds wall time between ticks once, however many sessions are live: two sessions
                // for a minute add 60 s, not 120 s.
                if (!live.isEmpty() && elapsedSec > 0) {
                    LicenseManager lm = plugin.getLicenseManager();
                    try (PreparedStatement ps = conn.prepareStatement(
                            "INSERT INTO ns_voice_quota_usage (machine_id_hash, license_key_hash, yyyy_mm, used_seconds, last_updated_ms) " +
                            "VALUES (?, ?, ?, ?, ?) ON CONFLICT(machine_id_hash, license_key_hash, yyyy_mm) DO UPDATE SET " +
                            "used_seconds = used_seconds + excluded.used_seconds, last_updated_ms = excluded.last_updated_ms")) {
                        ps.setString(1, MachineIdentity.hash());
                        ps.setString(2, MachineIdentity.sha256Hex(lm == null ? "" : lm.getLicenseKey()));
                        // YearMonth prints as yyyy-MM, so usage rolls over to a new row each
                        // calendar month.
                        ps.setString(3, YearMonth.now().toString());
                        ps.setLong(4, elapsedSec);
                        ps.setLong(5, now);
                        ps.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("[VoiceHost] Session/quota book-keeping failed: " + e.getMessage());
        }
    }
}
