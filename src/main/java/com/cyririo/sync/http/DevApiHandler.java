/*
 * Provides developer and diagnostic HTTP endpoints for the dashboard. A PIN posted to the unlock
 * endpoint mints a random token, which is stored in devSessions with an expiry and handed back as
 * the nova_dev cookie. Most test endpoints then need both an admin session and that cookie,
 * checked through requireDevSession. Handlers that touch the world first validate input on the
 * HTTP thread, then schedule the work on the main Bukkit thread. They block on a CompletableFuture
 * with a timeout before replying. The day-night and weather handlers also forward the chosen mode
 * to peer servers through PeerClient.
 */
package com.cyririo.sync.http;

import com.cyririo.sync.BlockMutationSidecar;
import com.cyririo.sync.DashboardAdmins;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Gets route binding (gctx), authentication checks and JSON helpers from BaseApiHandler; its only
 * own state is the dev-token map.
 */
public class DevApiHandler extends BaseApiHandler {

    /**
     * Maps a dev token (a UUID's 32 hex chars) to its expiry in epoch milliseconds. The unlock
     * handler writes it and requireDevSession reads it, so it is a concurrent map. Expired tokens
     * are pruned only when an unlock succeeds, but requireDevSession compares the expiry itself,
     * so a lingering entry is never accepted.
     */
    private final Map<String, Long> devSessions = new ConcurrentHashMap<>();

    /**
     * Builds no state beyond the empty token map; everything else comes from the base handler.
     */
    public DevApiHandler(NovaSyncPlugin plugin, DatabaseManager db, HttpSharedState state) {
        super(plugin, db, state);
    }

    @Override
    public void registerEndpoints(HttpServer server) {

        // Unlock needs a logged-in OWNER before the PIN is even read, so lower roles cannot probe
        // PINs here.
        gctx(server, "/api/dev/unlock", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
            String method = exchange.getRequestMethod();
            if ("POST".equalsIgnoreCase(method)) {
                String body  = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                // A body with no pin field gives null, which falls through to the bad-PIN branch
                // below.
                String given = extractJsonString(body, "pin");
                // The dev PIN comes from config (dashboard.dev-pin). If nothing
                // is set there, the dev tab is disabled entirely (403).
                String expected = plugin.getConfig().getString("dashboard.dev-pin", "").trim();
                // Because the configured value is trimmed, a PIN of only spaces counts as unset
                // and also disables the tab.
                if (expected.isEmpty()) {
                    safeSendJson(exchange, 403, "{\"error\":\"dev tab disabled — set dashboard.dev-pin in config.yml to a PIN of your choice\"}");
                    return;
                }
                // The comparison is exact and case-sensitive against the trimmed config value; the
                // submitted PIN itself is not trimmed.
                if (given != null && given.equals(expected)) {
                    // Stripping the dashes leaves 32 hex characters, so the cookie value needs no
                    // quoting.
                    String devToken = UUID.randomUUID().toString().replace("-", "");
                    // Pruning happens before the insert, so right after an unlock the map holds
                    // only live tokens plus the new one.
                    devSessions.values().removeIf(exp -> exp <= System.currentTimeMillis());
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which matches the cookie's Max-Age of
                    // 86400 seconds, so server-side and browser-side expiry line up.
                    devSessions.put(devToken, System.currentTimeMillis() + 24 * 60 * 60 * 1000L);
                    exchange.getResponseHeaders().add("Set-Cookie",
                        "nova_dev=" + devToken + "; Path=/; Max-Age=86400; SameSite=Strict");
                    safeSendJson(exchange, 200, "{\"success\":true}");
                } else {
                    safeSendJson(exchange, 403, "{\"error\":\"bad PIN\"}");
                }
            } else {
                // Any method other than POST gets a bare 405 with no body (length -1).
                exchange.sendResponseHeaders(405, -1L);
            }
        });

        // Needs only a logged-in user, with no role or dev token. Each subsystem count falls back
        // to 0 when that subsystem is absent.
        gctx(server, "/api/dev/state", exchange -> {
            if (!isAuthenticated(exchange)) { sendUnauthorized(exchange); return; }
            String version = plugin.getDescription().getVersion();
            int voiceCount = plugin.getVoiceRelay() != null ? plugin.getVoiceRelay().activeSessionCount() : 0;
            int peerCount  = plugin.getNetworkManager() != null ? plugin.getNetworkManager().getPeers().size() : 0;
            int onlineCount = Bukkit.getOnlinePlayers().size();
            // Uptime is measured against the plugin's recorded start time, not the JVM's.
            long uptimeMs = System.currentTimeMillis() - plugin.getStartTimeMs();
            String identityName = plugin.getConfig().getString("identity.display-name", "");
            String linkName     = plugin.getConfig().getString("link.name", "");
            String motd         = Bukkit.getServer().getMotd();
            // Removes § formatting codes, so "§aMy §lServer" becomes "My Server" before the MOTD
            // is used as a fallback name.
            if (motd != null) motd = motd.replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
            // The first non-empty value wins: identity.display-name, then link.name, then the
            // cleaned MOTD, then "Server". For example, an empty display name with link.name "hub"
            // yields "hub".
            String serverName;
            if (identityName != null && !identityName.isEmpty()) {
                serverName = identityName;
            } else if (linkName != null && !linkName.isEmpty()) {
                serverName = linkName;
            } else if (motd != null && !motd.isEmpty()) {
                serverName = motd;
            } else {
                serverName = "Server";
            }
            // The JSON is assembled by hand. String values pass through jsonEscape and numbers are
            // appended raw, so any new string field must be escaped the same way.
            String json = "{\"version\":\"" + jsonEscape(version) + "\""
                + ",\"serverName\":\"" + jsonEscape(serverName) + "\""
                + ",\"voiceSessions\":" + voiceCount
                + ",\"peers\":" + peerCount
                + ",\"online\":" + onlineCount
                + ",\"uptimeMs\":" + uptimeMs
                + ",\"region\":\"" + jsonEscape(plugin.getConfig().getString("network.region", "unknown")) + "\""
                + ",\"hubUrl\":\"" + jsonEscape(plugin.getConfig().getString("network.hub-url", "")) + "\""
                + "}";
            safeSendJson(exchange, 200, json);
        });

        // Needs an admin session and an unlocked dev token.
        gctx(server, "/api/dev/test/voice-url", exchange -> {
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            // Report the localhost voice URL and the LAN HTTPS URL (port + 1).
            String lanIp = detectLanIp();
            // The HTTPS port is always api.port + 1, so the default 8585 reports 8586 for the LAN
            // URL.
            int port = plugin.getConfig().getInt("api.port", 8585);
            // voiceUrl always points at localhost, while lanHttps uses whatever detectLanIp
            // returned, which may be 127.0.0.1.
            safeSendJson(exchange, 200,
                "{\"lanIp\":\"" + jsonEscape(lanIp) + "\""
              + ",\"httpPort\":" + port
              + ",\"httpsPort\":" + (port + 1)
              + ",\"voiceUrl\":\"http://localhost:" + port + "/v\""
              + ",\"lanHttps\":\"https://" + jsonEscape(lanIp) + ":" + (port+1) + "/v\""
              + "}");
        });

        gctx(server, "/api/dev/test/peers", exchange -> {
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            NetworkManager nm = plugin.getNetworkManager();
            // With no network manager the endpoint still answers 200, with an empty array rather
            // than an error.
            if (nm == null) { safeSendJson(exchange, 200, "[]"); return; }
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (NetworkManager.Peer peer : nm.getPeers()) {
                // The first flag keeps commas only between objects, so zero peers yields "[]".
                if (!first) sb.append(",");
                // online and tps are appended unquoted, so they appear in the JSON in their
                // toString form as a boolean and a number.
                sb.append("{")
                  .append("\"nodeId\":\"").append(jsonEscape(peer.nodeId())).append("\",")
                  .append("\"region\":\"").append(jsonEscape(peer.region())).append("\",")
                  .append("\"online\":").append(peer.online()).append(",")
                  .append("\"tps\":").append(peer.tps()).append(",")
                  .append("\"dashboard\":\"").append(jsonEscape(peer.dashboard())).append("\"")
                  .append("}");
                first = false;
            }
            sb.append("]");
            safeSendJson(exchange, 200, sb.toString());
        });

        gctx(server, "/api/dev/test/chunk-stats", exchange -> {
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
            // A missing sidecar and an empty one both report 0 mutations.
            long total = sidecar != null ? sidecar.countRows() : 0L;
            safeSendJson(exchange, 200, "{\"totalMutations\":" + total + "}");
        });

        // POST /api/dev/day-night { mode: "day" | "night" | "normal" }
        // Locks (or restores) the day-night cycle. Applies on the main thread.
        gctx(server, "/api/dev/day-night", exchange -> {
            // Gated only by isAdminAuthorized, with no dev token or OWNER role required.
            if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
            }
            try {
                String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                // A missing mode becomes "" and fails validation with 400. Lower-casing with
                // Locale.ROOT lets "DAY" pass as "day" whatever the server's default locale.
                String mode = extractJsonString(body, "mode"); if (mode == null) mode = "";
                mode = mode.toLowerCase(Locale.ROOT);
                // The validated mode is copied to a final variable so the scheduled lambda can
                // capture it.
                final String chosen = mode;
                if (!chosen.equals("day") && !chosen.equals("night") && !chosen.equals("normal")) {
                    safeSendJson(exchange, 400, "{\"error\":\"mode must be day|night|normal\"}"); return;
                }
                // This future carries the main-thread result, or its failure, back to the waiting
                // HTTP thread.
                java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
                // World time must be changed on the main thread. applyDayNightMode returns how
                // many worlds it touched, and that number is used in the message.
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        int worldCount = applyDayNightMode(chosen);
                        com.cyririo.sync.NetworkManager net = plugin.getNetworkManager();
                        // The broadcast needs a network manager that is enabled, cross-server mode
                        // turned on, at least one peer and a non-empty network key. Otherwise the
                        // change stays local and the response still reports success.
                        if (net != null && net.isEnabled() && plugin.isCrossServerEnabled()) {
                            java.util.List<com.cyririo.sync.NetworkManager.Peer> peers = net.getPeers();
                            String key = net.getNetworkKey();
                            if (!peers.isEmpty() && key != null && !key.isEmpty()) {
                                // chosen can only be one of the three validated lowercase words,
                                // so it goes in unescaped; the node id is escaped.
                                String payload = "{\"mode\":\"" + chosen + "\""
                                    + ",\"fromNode\":\"" + jsonEscape(net.getNodeId()) + "\"}";
                                com.cyririo.sync.PeerClient.broadcastPost(peers, key,
                                    "/api/peer/day-night", payload);
                            }
                        }
                        String msg;
                        switch (chosen) {
                            case "day":   msg = "Locked to day on " + worldCount + " world(s). Peers will follow within 10 s."; break;
                            case "night": msg = "Locked to night on " + worldCount + " world(s). Peers will follow within 10 s."; break;
                            default:      msg = "Normal day-night cycle restored on " + worldCount + " world(s)."; break;
                        }
                        plugin.getLogger().info("[Dashboard/day-night] mode=" + chosen + " applied to " + worldCount + " world(s)");
                        result.complete("{\"ok\":true,\"mode\":\"" + chosen + "\""
                            + ",\"worlds\":" + worldCount
                            + ",\"message\":\"" + jsonEscape(msg) + "\"}");
                    } catch (Throwable t) { result.completeExceptionally(t); }
                });
                // Waits at most 10 seconds. On timeout, get() throws, safeError sends 500, and the
                // scheduled task may still run afterwards.
                safeSendJson(exchange, 200, result.get(10, java.util.concurrent.TimeUnit.SECONDS));
            } catch (Exception e) { safeError(e, exchange, 500); }
        });

        // POST /api/dev/weather-mode { mode: "clear" | "rain" | "thunder" | "normal" }
        // Locks weather (or restores the normal cycle).
        // Applies on the main Bukkit thread and broadcasts to peers.
        gctx(server, "/api/dev/weather-mode", exchange -> {
            // Same gate and flow as day-night: admin authorisation only, POST only, validation on
            // the request thread, then the change on the main thread.
            if (!isAdminAuthorized(exchange)) { sendUnauthorized(exchange); return; }
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
            }
            try {
                String body = new String(readAllBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String mode = extractJsonString(body, "mode"); if (mode == null) mode = "";
                mode = mode.toLowerCase(Locale.ROOT);
                // Four modes are accepted after lower-casing; anything else, including a missing
                // field, returns 400.
                if (!mode.equals("clear") && !mode.equals("rain") && !mode.equals("thunder") && !mode.equals("normal")) {
                    safeSendJson(exchange, 400, "{\"error\":\"mode must be clear|rain|thunder|normal\"}"); return;
                }
                final String chosen = mode;
                java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        // applyWeatherMode returns the number of worlds it changed, and the reply
                        // and log line report that number.
                        int worldCount = applyWeatherMode(chosen);
                        com.cyririo.sync.NetworkManager net = plugin.getNetworkManager();
                        // The peer broadcast has the same preconditions as day-night; only the
                        // peer path differs.
                        if (net != null && net.isEnabled() && plugin.isCrossServerEnabled()) {
                            java.util.List<com.cyririo.sync.NetworkManager.Peer> peers = net.getPeers();
                            String key = net.getNetworkKey();
                            if (!peers.isEmpty() && key != null && !key.isEmpty()) {
                                String payload = "{\"mode\":\"" + chosen + "\""
                                    + ",\"fromNode\":\"" + jsonEscape(net.getNodeId()) + "\"}";
                                com.cyririo.sync.PeerClient.broadcastPost(peers, key,
                                    "/api/peer/weather-mode", payload);
                            }
                        }
                        String msg;
                        switch (chosen) {
                            case "clear":   msg = "Locked to clear on " + worldCount + " world(s). Peers will follow shortly."; break;
                            case "rain":    msg = "Locked to rain on " + worldCount + " world(s). Peers will follow shortly."; break;
                            case "thunder": msg = "Locked to thunder on " + worldCount + " world(s). Peers will follow shortly."; break;
                            default:        msg = "Normal weather cycle restored on " + worldCount + " world(s)."; break;
                        }
                        plugin.getLogger().info("[Dashboard/weather-mode] mode=" + chosen + " applied to " + worldCount + " world(s)");
                        // The reply carries the mode, the world count and the escaped message, and
                        // is sent with status 200 by the request thread.
                        result.complete("{\"ok\":true,\"mode\":\"" + chosen + "\""
                            + ",\"worlds\":" + worldCount
                            + ",\"message\":\"" + jsonEscape(msg) + "\"}");
                    } catch (Throwable t) { result.completeExceptionally(t); }
                });
                // If the main thread does not finish within 10 seconds, a 500 is sent even though
                // the weather may change later.
                safeSendJson(exchange, 200, result.get(10, java.util.concurrent.TimeUnit.SECONDS));
            } catch (Exception e) { safeError(e, exchange, 500); }
        });

        // GET /api/dev/drift-stats — per-ghost drift totals from
        // GhostPlayerManager's drift snapshot.
        gctx(server, "/api/dev/drift-stats", exchange -> {
            // Needs an admin session but no dev token, and accepts GET only.
            if (requireAdminSession(exchange) == null) return;
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"GET only\"}"); return;
            }
            try {
                com.cyririo.sync.GhostPlayerManager gpm = plugin.getGhostPlayerManager();
                // With no ghost manager the reply is an empty players list and omits the "now"
                // field that the normal shape has.
                if (gpm == null) { safeSendJson(exchange, 200, "{\"players\":[]}"); return; }
                java.util.Map<java.util.UUID, com.cyririo.sync.GhostPlayerManager.DriftStats> snap =
                    gpm.snapshotDriftStats();
                long now = System.currentTimeMillis();
                // "now" is included so clients can relate each lastEventMs to the server's clock.
                StringBuilder sb = new StringBuilder("{\"now\":").append(now).append(",\"players\":[");
                boolean first = true;
                for (java.util.Map.Entry<java.util.UUID, com.cyririo.sync.GhostPlayerManager.DriftStats> e : snap.entrySet()) {
                    com.cyririo.sync.GhostPlayerManager.DriftStats ds = e.getValue();
                    if (!first) sb.append(",");
                    first = false;
                    // The average is sumDrift / sampleCount, e.g. 3.0 over 4 samples gives 0.75.
                    // With zero samples it reports 0 instead of dividing by zero.
                    double avg = ds.sampleCount > 0 ? ds.sumDrift / ds.sampleCount : 0;
                    sb.append("{\"uuid\":\"").append(e.getKey()).append("\"")
                      .append(",\"name\":\"").append(jsonEscape(ds.name)).append("\"")
                      .append(",\"peer\":\"").append(jsonEscape(ds.peer)).append("\"")
                      .append(",\"samples\":").append(ds.sampleCount)
                      .append(",\"avgDrift\":").append(String.format(java.util.Locale.ROOT, "%.2f", avg))
                      .append(",\"maxDrift\":").append(String.format(java.util.Locale.ROOT, "%.2f", ds.maxDrift))
                      .append(",\"lastDrift\":").append(String.format(java.util.Locale.ROOT, "%.2f", ds.lastDrift))
                      .append(",\"lastEventMs\":").append(ds.lastEventMs)
                      .append(",\"ageSeconds\":").append((now - ds.lastEventMs) / 1000L)
                      .append("}");
                }
                sb.append("]}");
                safeSendJson(exchange, 200, sb.toString());
            } catch (Exception e) { safeError(e, exchange, 500); }
        });

        // POST /api/dev/test/sidecar-rescan — rebuild the block mutation
        // sidecar from the first loaded world. Runs the scan on the main
        // thread via runTask, waits for the count, returns it.
        gctx(server, "/api/dev/test/sidecar-rescan", exchange -> {
            // Needs an admin session and a dev token, and accepts POST only.
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
            }
            try {
                BlockMutationSidecar sidecar = plugin.getBlockMutationSidecar();
                if (sidecar == null) {
                    // Replies 503 when the sidecar is not running, before anything is scheduled.
                    safeSendJson(exchange, 503, "{\"error\":\"BlockMutationSidecar not initialised\"}");
                    return;
                }
                java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        java.util.List<org.bukkit.World> worlds = Bukkit.getWorlds();
                        // With no worlds loaded, the error JSON still goes out with status 200,
                        // because the sender always uses 200.
                        if (worlds.isEmpty()) { result.complete("{\"error\":\"no worlds loaded\"}"); return; }
                        // Only the first world in Bukkit.getWorlds() order is rescanned; other
                        // worlds are left as they are.
                        org.bukkit.World world = worlds.get(0);
                        long t0 = System.currentTimeMillis();
                        // The rescan runs on the main thread and returns the number of rows
                        // written. The time around it is measured for the log and the reply.
                        int written = sidecar.rescanFromLiveWorld(world);
                        long dt = System.currentTimeMillis() - t0;
                        plugin.getLogger().info("[Dashboard/sidecar-rescan] "
                            + world.getName() + " — " + written + " rows, " + dt + "ms");
                        result.complete("{\"world\":\"" + jsonEscape(world.getName()) + "\""
                            + ",\"written\":" + written
                            + ",\"elapsedMs\":" + dt + "}");
                    } catch (Throwable t) { result.completeExceptionally(t); }
                });
                // Waits up to 60 seconds, longer than the other handlers, because a whole-world
                // scan can take a while.
                safeSendJson(exchange, 200, result.get(60, java.util.concurrent.TimeUnit.SECONDS));
            } catch (Exception e) { safeError(e, exchange, 500); }
        });

        // Force a mob resync now — broadcasts every living non-player entity
        // (except armor stands and tamed mobs) to peer servers as mob_spawn
        // events. POST and owner-only.
        gctx(server, "/api/dev/test/sync-mobs", exchange -> {
            // Needs an admin session, a dev token and the OWNER role, and accepts POST only,
            // checked in that order.
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                safeSendJson(exchange, 405, "{\"error\":\"POST only\"}"); return;
            }
            try {
                NetworkManager net = plugin.getNetworkManager();
                // Without an enabled network manager the request ends with 503 and nothing is
                // scheduled.
                if (net == null || !net.isEnabled()) {
                    safeSendJson(exchange, 503, "{\"error\":\"NetworkManager disabled — no peers to broadcast to\"}");
                    return;
                }
                java.util.concurrent.CompletableFuture<String> result = new java.util.concurrent.CompletableFuture<>();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    try {
                        // One Random supplies a fresh nonce per entity, so two mobs of the same
                        // type on the same block still produce different payload strings.
                        java.util.Random rng = new java.util.Random();
                        int total = 0, skippedTamed = 0, skippedDecoration = 0;
                        java.util.Map<String, Integer> perType = new java.util.HashMap<>();
                        int worldCount = 0;
                        for (World world : Bukkit.getWorlds()) {
                            worldCount++;
                            String worldName = world.getName();
                            for (org.bukkit.entity.Entity e : world.getEntities()) {
                                // Players, armor stands and tamed mobs are skipped. The last two
                                // are counted separately so the reply shows what was left out.
                                if (!(e instanceof org.bukkit.entity.LivingEntity)) continue;
                                if (e instanceof org.bukkit.entity.Player) continue;
                                org.bukkit.entity.EntityType type = e.getType();
                                if (type == org.bukkit.entity.EntityType.ARMOR_STAND) { skippedDecoration++; continue; }
                                if (e instanceof org.bukkit.entity.Tameable tam && tam.isTamed()) { skippedTamed++; continue; }
                                org.bukkit.Location at = e.getLocation();
                                String nonce = Long.toHexString(rng.nextLong());
                                // Sends the position inside the block plus the yaw. For example, x
                                // = 10.75 gives 10 and 0.75, and x = -3.25 gives block -4 and
                                // 0.75, because the block coordinate is floored.
                                String fracData = "P:" + (at.getX() - at.getBlockX()) + "|"
                                                + (at.getY() - at.getBlockY()) + "|"
                                                + (at.getZ() - at.getBlockZ()) + "|"
                                                + at.getYaw() + "|N:" + nonce;
                                // A failed publish for one entity is swallowed so the loop goes
                                // on. total and perType count only successful publishes.
                                try {
                                    net.publishBlockEvent("mob_spawn", worldName,
                                        at.getBlockX(), at.getBlockY(), at.getBlockZ(),
                                        type.getKey().toString(), "dashboard", fracData);
                                    total++;
                                    perType.merge(type.name(), 1, Integer::sum);
                                } catch (Throwable ignored) {}
                            }
                        }
                        // Top 5 types by count.
                        StringBuilder typesSb = new StringBuilder("[");
                        // Sorts the types by count, highest first, and keeps five. Ties come out
                        // in an order set by HashMap iteration, which is not fixed.
                        perType.entrySet().stream()
                            .sorted(java.util.Map.Entry.<String,Integer>comparingByValue().reversed())
                            .limit(5)
                            .forEach(en -> {
                                // A length greater than 1 means an entry already follows "[", so a
                                // comma is needed.
                                if (typesSb.length() > 1) typesSb.append(",");
                                typesSb.append("{\"type\":\"").append(jsonEscape(en.getKey()))
                                       .append("\",\"count\":").append(en.getValue()).append("}");
                            });
                        typesSb.append("]");
                        String json = "{\"total\":" + total
                                    + ",\"worlds\":" + worldCount
                                    + ",\"skippedTamed\":" + skippedTamed
                                    + ",\"skippedDecoration\":" + skippedDecoration
                                    + ",\"topTypes\":" + typesSb + "}";
                        plugin.getLogger().info("[Dashboard/syncmobs] broadcast " + total
                            + " mob(s) across " + worldCount + " world(s)");
                        result.complete(json);
                    } catch (Throwable t) { result.completeExceptionally(t); }
                });
                // Waits up to 30 seconds for the scan across all worlds; a timeout becomes a 500.
                String json = result.get(30, java.util.concurrent.TimeUnit.SECONDS);
                safeSendJson(exchange, 200, json);
            } catch (Exception e) { safeError(e, exchange, 500); }
        });

        gctx(server, "/api/dev/test/refresh-skins", exchange -> {
            // Needs an admin session, a dev token and the OWNER role, but any HTTP method is
            // accepted.
            if (requireAdminSession(exchange) == null) return;
            if (!requireDevSession(exchange)) return;
            if (!requireRole(exchange, DashboardAdmins.Role.OWNER)) return;
            // Refresh the skin profiles of every active ghost.
            com.cyririo.sync.GhostPlayerManager gpm = plugin.getGhostPlayerManager();
            if (gpm == null) { safeSendJson(exchange, 200, "{\"refreshed\":0,\"reason\":\"ghost manager not running\"}"); return; }
            // Run on the main thread and wait up to one second for the count.
            java.util.concurrent.atomic.AtomicInteger outCount = new java.util.concurrent.atomic.AtomicInteger(-1);
            Bukkit.getScheduler().runTask(plugin, () -> outCount.set(gpm.refreshAllGhostProfiles()));
            // Polls every 20 ms for up to one second. An interrupt restores the flag and stops the
            // wait early.
            long deadline = System.currentTimeMillis() + 1000L;
            while (outCount.get() < 0 && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(20); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            }
            // Math.max turns the -1 sentinel into 0, so a refresh that has not finished within a
            // second reports 0 refreshed even if it completes afterwards.
            safeSendJson(exchange, 200, "{\"refreshed\":" + Math.max(0, outCount.get()) + "}");
        });
    }

    /** True when the request carries an unexpired nova_dev token; otherwise sends 403. */
    private boolean requireDevSession(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        // Splits the Cookie header on ';' and checks every nova_dev entry, so a request sending
        // several passes if any one token is known and unexpired.
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String c : cookies.split(";")) {
                String t = c.trim();
                if (t.startsWith("nova_dev=")) {
                    Long exp = devSessions.get(t.substring("nova_dev=".length()));
                    // A token still in the map but past its expiry is rejected here, independent
                    // of when pruning last ran.
                    if (exp != null && exp > System.currentTimeMillis()) return true;
                }
            }
        }
        // A missing header, a missing cookie and an unknown or expired token all get the same 403,
        // sent before false is returned.
        safeSendJson(exchange, 403, "{\"error\":\"dev tab locked\"}");
        return false;
    }

    /** Best-effort LAN IP detection via NetworkInterface.
     *  Prefers site-local IPv4; falls back to loopback. */
    private String detectLanIp() {
        // Walks the interfaces in enumeration order, skipping loopback and down ones, and returns
        // the first site-local IPv4 address found. IPv6 addresses are never chosen.
        try {
            java.util.Enumeration<java.net.NetworkInterface> ifs =
                java.net.NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                java.net.NetworkInterface ni = ifs.nextElement();
                if (ni.isLoopback() || !ni.isUp()) continue;
                java.util.Enumeration<java.net.InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress a = addrs.nextElement();
                    if (a instanceof java.net.Inet4Address && a.isSiteLocalAddress()) {
                        return a.getHostAddress();
                    }
                }
            }
            // Falls back to loopback when no up, non-loopback interface has a site-local IPv4
            // address.
            return "127.0.0.1";
        } catch (Throwable t) {
            // Any failure while listing interfaces also yields loopback, so the voice-url endpoint
            // always has a host to report.
            return "127.0.0.1";
        }
    }

}
