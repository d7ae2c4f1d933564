package com.cyririo.sync.boot;

import com.cyririo.sync.EconomyManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PlatformDetect;
import com.cyririo.sync.VoiceChatBridge;
import com.cyririo.sync.VoiceRelay;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/**
 * Wires the read-side snapshot caches that back the NovaSync API:
 * a fast main-thread refresher for the health and players JSON caches,
 * an async ban-count cache refresher, and an async published-version check.
 *
 * <p>Not instantiable — static factory only.
 *
 * @see NovaSyncPlugin
 */
public final class ApiCacheRefreshersInit {

    private ApiCacheRefreshersInit() {}

    // ── Entry point ──────────────────────────────────────────────────────────

    /**
     * Schedules the three periodic tasks.
     *
     * <p>Must run after the subsystems read by the refreshers are built.
     * Economy and voice subsystems are null-checked at read time, so a missing
     * service degrades to a default value rather than NPE.
     *
     * @param plugin the fully-wired NovaSync plugin instance
     */
    @SuppressWarnings("deprecation")
    public static void init(NovaSyncPlugin plugin) {

        // ── Health + players JSON cache ─────────────────────────────────────
        // Fast: 40 ticks (2s). Builds the per-player JSON blob on the main
        // thread, where the Bukkit API calls are made.
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            try {
                // Heap figures in MiB, using integer division: 3,221,225,472 bytes used becomes
                // 3072.
                long usedMem = (Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
                long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
                // Index 0 of getTPS() is the one-minute average; it is formatted to one decimal
                // with Locale.US so the JSON always uses a dot separator.
                double cachedTps = plugin.getServer().getTPS()[0];
                plugin.setCachedHealthJson("{\"status\":\"ok\",\"players\":"
                    + plugin.getServer().getOnlinePlayers().size()
                    + ",\"tps\":" + String.format(Locale.US, "%.1f", cachedTps)
                    + ",\"memoryUsed\":" + usedMem
                    + ",\"memoryMax\":" + maxMem
                    + ",\"version\":\"" + plugin.getDescription().getVersion() + "\"}");
                StringBuilder sb = new StringBuilder("[");
                boolean first = true;

                // Capture subsystem refs once per run instead of per player.
                EconomyManager    ecoForCache = plugin.getEconomyManager();
                VoiceRelay        vrCache     = plugin.getVoiceRelay();
                VoiceChatBridge   vbCache     = plugin.getVoiceChatBridge();
                VoicechatServerApi svcApiCache = null;
                if (vbCache != null) {
                    // getApi failures are swallowed; svcApi then stays null and every player
                    // reports voice_svc false.
                    try { svcApiCache = vbCache.getApi(); } catch (Throwable ignored) {}
                }
                final VoicechatServerApi svcApi = svcApiCache;
                // Read once per run; the async ban-count task swaps in a new map rather than
                // changing this one.
                Map<String, Integer> banCountByUuid = plugin.getBanCountByUuid();

                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    if (!first) sb.append(",");
                    // Only double quotes are escaped; the name is inserted into the JSON as-is
                    // otherwise.
                    String safeName = p.getName().replace("\"", "\\\"");
                    double balance = 0;
                    if (ecoForCache != null) {
                        try { balance = ecoForCache.getBalance(p.getUniqueId()); } catch (Throwable ignored) {}
                    }
                    // Each stat read is guarded separately; failures fall back to 0.
                    long firstPlayedMs = 0, lastLoginMs = 0;
                    int playtimeMin = 0, mobKills = 0, deaths = 0;
                    try { firstPlayedMs = p.getFirstPlayed(); } catch (Throwable ignored) {}
                    try { lastLoginMs   = p.getLastLogin();   } catch (Throwable ignored) {}
                    // PLAY_ONE_MINUTE counts ticks, so 72,000 ticks / 20 / 60 gives 60 minutes.
                    try { playtimeMin   = p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20 / 60; } catch (Throwable ignored) {}
                    try { mobKills      = p.getStatistic(Statistic.MOB_KILLS);     } catch (Throwable ignored) {}
                    try { deaths        = p.getStatistic(Statistic.DEATHS);        } catch (Throwable ignored) {}

                    // Voice status — browser relay session takes precedence over
                    // a voice-chat mod connection; Bedrock players skip the latter.
                    boolean isBedrock = PlatformDetect.isBedrock(p);
                    boolean voiceBrowser = false;
                    boolean voiceSvc = false;
                    try {
                        if (vrCache != null && vrCache.sessionFor(p.getUniqueId()) != null) {
                            voiceBrowser = true;
                        }
                    } catch (Throwable ignored) {}
                    // voice_svc is true only when there is no browser session, so the two flags
                    // are never both true.
                    if (!voiceBrowser && !isBedrock && svcApi != null) {
                        try {
                            if (svcApi.getConnectionOf(p.getUniqueId()) != null) voiceSvc = true;
                        } catch (Throwable ignored) {}
                    }

                    sb.append("{")
                        .append("\"name\":\"").append(safeName).append("\"").append(",")
                        .append("\"uuid\":\"").append(p.getUniqueId()).append("\"").append(",")
                        .append("\"ping\":").append(p.getPing()).append(",")
                        .append("\"health\":").append(String.format(Locale.US, "%.1f", p.getHealth())).append(",")
                        .append("\"x\":").append((int) p.getLocation().getX()).append(",")
                        .append("\"y\":").append((int) p.getLocation().getY()).append(",")
                        .append("\"z\":").append((int) p.getLocation().getZ()).append(",")
                        .append("\"gamemode\":\"").append(p.getGameMode().name()).append("\"").append(",")
                        .append("\"op\":").append(p.isOp()).append(",")
                        .append("\"platform\":\"").append(isBedrock ? "Bedrock" : "Java").append("\"").append(",")
                        // Economy + lifetime stats
                        .append("\"balance\":").append(String.format(Locale.US, "%.2f", balance)).append(",")
                        .append("\"firstPlayedMs\":").append(firstPlayedMs).append(",")
                        .append("\"lastLoginMs\":").append(lastLoginMs).append(",")
                        .append("\"playtimeMin\":").append(playtimeMin).append(",")
                        .append("\"mobKills\":").append(mobKills).append(",")
                        .append("\"deaths\":").append(deaths).append(",")
                        // From the async ban-count cache below.
                        .append("\"banCount\":").append(banCountByUuid.getOrDefault(p.getUniqueId().toString(), 0)).append(",")
                        // Voice connection status
                        .append("\"voice_svc\":").append(voiceSvc).append(",")
                        .append("\"voice_browser\":").append(voiceBrowser)
                        .append("}");
                    first = false;
                }
                sb.append("]");
                plugin.setCachedPlayersJson(sb.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("[API-Cache] Error updating: " + e.getMessage());
            }
        }, 40L, 40L);

        // ── Ban-count cache async ───────────────────────────────────────────
        // Ban-count cache (refresh every 30s async).
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                Connection conn = plugin.getDatabaseManager().getConnection();
                Map<String, Integer> counts = new HashMap<>();
                // Locks the shared connection so other users of it do not run statements at the
                // same time.
                synchronized (conn) {
                    try (Statement st = conn.createStatement();
                         ResultSet rs = st.executeQuery(
                            "SELECT target_uuid, COUNT(*) as cnt FROM ns_ban_history GROUP BY target_uuid")) {
                        while (rs.next()) counts.put(rs.getString("target_uuid"), rs.getInt("cnt"));
                    }
                }
                // A fresh map replaces the old one in a single call, so readers see either the old
                // or the new counts, never a half-filled map.
                plugin.setBanCountByUuid(counts);
            } catch (Exception e) {
                plugin.getLogger().warning("[BanCount-Cache] Error: " + e.getMessage());
            }
        }, 100L, 600L);

        // ── Published-version-check every 60s async ─────────────────────────
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
            plugin, plugin.getPublishedVersionChecker()::check, 400L, 1200L);
    }
}
