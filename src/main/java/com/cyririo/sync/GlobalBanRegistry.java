/*
 * Publishes ban, unban and pardon actions as JSON POSTs to a configured registry URL. On player
 * join it queries a lookup URL by UUID and relays any non-empty answer as a red chat warning to
 * holders of nova.admin. Both network paths run on one daemon worker thread, so publishes and
 * lookups queue behind each other and never block the server thread; only the chat delivery is
 * scheduled back onto the main thread. Settings are re-read from config at each call, so edits
 * apply without rebuilding the object. After shutdown the worker rejects further submissions.
 */
package com.cyririo.sync;

import com.cyririo.sync.util.StringEscape;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * GlobalBanRegistry.
 *
 * Adds cross-network ban awareness:
 *   1. When a ban/unban/pardon action runs locally, publishes an entry to a
 *      global registry endpoint. Nothing is enforced here — it only posts
 *      metadata.
 *   2. On PlayerJoinEvent (notify-admin-on-join: true), checks the global
 *      registry for any prior bans on this UUID and warns online admins via
 *      chat so they can decide whether to apply the local ban.
 *
 * Active only when global-bans.enabled is true (the default) and both
 * global-bans.publish-url and global-bans.lookup-url are set.
 */
public final class GlobalBanRegistry implements Listener {

    private final NovaSyncPlugin plugin;
    private final Logger logger;
    /**
     * One daemon thread carries every publish and lookup in submission order; as a daemon it does
     * not keep the JVM alive if shutdown is never called.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "NovaSync-GlobalBan"); t.setDaemon(true); return t;
    });

    public GlobalBanRegistry(NovaSyncPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public boolean isEnabled() {
        // The enabled flag is checked first, so a disabled feature skips reading either URL.
        if (!plugin.getConfig().getBoolean("global-bans.enabled", true)) return false;
        String p = plugin.getConfig().getString("global-bans.publish-url", "");
        String l = plugin.getConfig().getString("global-bans.lookup-url", "");
        // Null and empty values both count as unset; either URL missing disables publishing and
        // lookups alike.
        return p != null && !p.isEmpty() && l != null && !l.isEmpty();
    }

    // ── Outbound: publish a ban to the global registry ─────────
    public void publishBan(String targetName, String targetUuid, String action,
                           String reason, String duration, String punisher,
                           String region, String adminNote) {
        if (!isEnabled()) return;
        if (action == null) return;
        // Matching is case-insensitive, so "BAN" passes and is published as "ban"; any other
        // action such as "kick" returns before any thread hop.
        String act = action.toLowerCase();
        if (!act.equals("ban") && !act.equals("unban") && !act.equals("pardon")) return;

        // URL and timeout are read on the calling thread and captured by the task, so a config
        // reload while the request is queued does not affect it.
        String url = plugin.getConfig().getString("global-bans.publish-url", "");
        int timeoutMs = plugin.getConfig().getInt("global-bans.timeout-ms", 3000);

        exec.submit(() -> {
            HttpURLConnection conn = null;
            try {
                // Every string field is escaped and nulls become "", while issuedAt is a bare
                // number of epoch milliseconds taken when the task runs, not when publishBan was
                // called.
                String body = "{\"uuid\":\"" + StringEscape.json(targetUuid == null ? "" : targetUuid) + "\","
                    + "\"name\":\"" + StringEscape.json(targetName == null ? "" : targetName) + "\","
                    + "\"action\":\"" + StringEscape.json(act) + "\","
                    + "\"reason\":\"" + StringEscape.json(reason == null ? "" : reason) + "\","
                    + "\"duration\":\"" + StringEscape.json(duration == null ? "" : duration) + "\","
                    + "\"punisher\":\"" + StringEscape.json(punisher == null ? "" : punisher) + "\","
                    + "\"region\":\"" + StringEscape.json(region == null ? "" : region) + "\","
                    + "\"adminNote\":\"" + StringEscape.json(adminNote == null ? "" : adminNote) + "\","
                    + "\"issuedAt\":" + System.currentTimeMillis() + "}";

                conn = (HttpURLConnection)URI.create(url).toURL().openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin/GlobalBans");
                conn.setDoOutput(true);

                // Closing the stream before getResponseCode finishes the request body;
                // getResponseCode then sends it and waits for the reply within the read timeout.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Any 2xx status counts as success, so 201 logs info while 404 or 503 logs a
                // warning; there is no retry either way.
                if (code < 200 || code >= 300) {
                    logger.warning("[GlobalBans] Publish returned HTTP " + code +
                        " for " + targetName + " (registry may be down or not yet deployed)");
                } else {
                    logger.info("[GlobalBans] Published " + act + " for " +
                        (targetName == null ? targetUuid : targetName) + " → HTTP " + code);
                }
            } catch (Exception e) {
                // Best-effort: failures are only logged.
                logger.warning("[GlobalBans] Publish failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // Runs after success, a non-2xx status or an exception alike.
                if (conn != null) conn.disconnect();
            }
        });
    }

    // ── Inbound: admin-on-join lookup ──────────────────────────
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!isEnabled()) return;
        // This defaults to false, so join lookups must be switched on explicitly even when the
        // registry is enabled.
        if (!plugin.getConfig().getBoolean("global-bans.notify-admin-on-join", false)) return;

        Player p = event.getPlayer();
        UUID uuid = p.getUniqueId();
        String name = p.getName();
        String base = plugin.getConfig().getString("global-bans.lookup-url", "");
        // Player data and settings are captured on the main thread before the async hop.
        int timeoutMs = plugin.getConfig().getInt("global-bans.timeout-ms", 3000);
        // Bedrock UUIDs are translated to their Java form for the registry lookup.
        // See BedrockUuidTranslator.
        final UUID lookupUuid = BedrockUuidTranslator.toJavaSafe(uuid);

        // Running on exec rather than the common pool makes the lookup wait behind pending
        // publishes; the handler returns at once, so the join itself is never delayed.
        CompletableFuture.runAsync(() -> {
            HttpURLConnection conn = null;
            try {
                // A slash is ensured before the query: a base ending in "/lookup" or "/lookup/"
                // both become ".../lookup/?uuid=<uuid>". Encoding leaves a UUID string unchanged,
                // since it holds only hex digits and hyphens.
                String url = base + (base.endsWith("/") ? "" : "/")
                    + "?uuid=" + URLEncoder.encode(lookupUuid.toString(), StandardCharsets.UTF_8);
                conn = (HttpURLConnection)URI.create(url).toURL().openConnection();
                CertPinHelper.apply(conn);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(timeoutMs);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin/GlobalBans");
                int code = conn.getResponseCode();
                // Only exactly 200 proceeds; 204 or any error status ends the lookup with no
                // message.
                if (code != 200) return;

                StringBuilder bodyBuf = new StringBuilder();
                // Lines are joined without separators, which drops newlines but keeps JSON tokens
                // intact.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    String line; while ((line = br.readLine()) != null) bodyBuf.append(line);
                }
                String body = bodyBuf.toString().trim();
                // An empty body, "null", "[]" or an empty "bans" array means no prior ban;
                // any other body is treated as a hit and left to admins to decide.
                if (body.isEmpty() || body.equals("null") || body.equals("[]") || body.contains("\"bans\":[]")) return;

                // Pull the most useful fields out of the body if present (best-effort string parse).
                String reason = jsonExtract(body, "reason");
                // Each extraction takes the first occurrence of its key anywhere in the body, so
                // when several bans are returned only the first entry's fields appear.
                String region = jsonExtract(body, "region");
                String note   = jsonExtract(body, "adminNote");
                String when   = jsonExtract(body, "issuedAt");

                String warning = buildWarning(name, reason, region, note, when);

                // Hop back to main thread for Bukkit API calls (sendMessage).
                final String finalWarning = warning;
                // runTask queues the delivery onto the main thread for a later tick, where Bukkit
                // player calls are allowed.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Component msg = Component.text(finalWarning, NamedTextColor.RED);
                    for (Player admin : Bukkit.getOnlinePlayers()) {
                        // Permission is checked at delivery time; with no admin online, only the
                        // log line records the hit.
                        if (admin.hasPermission("nova.admin")) {
                            admin.sendMessage(msg);
                        }
                    }
                    logger.info("[GlobalBans] Prior ban found for " + name + ": " + finalWarning);
                });
            } catch (Exception e) {
                // Silent — registry misses or unavailability are non-fatal.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, exec);
    }

    /**
     * Optional parts are appended only when non-null and non-empty: name "Steve", region "EU" and
     * no reason or note give "⚠ [GlobalBans] Steve has a prior ban on network "EU". Use /ban or
     * /pardon to decide."
     */
    private String buildWarning(String name, String reason, String region, String note, String when) {
        StringBuilder sb = new StringBuilder("⚠ [GlobalBans] ");
        sb.append(name).append(" has a prior ban");
        if (region != null && !region.isEmpty()) sb.append(" on network ").append('"').append(region).append('"');
        if (reason != null && !reason.isEmpty()) sb.append(" — reason: ").append('"').append(reason).append('"');
        if (note != null && !note.isEmpty())     sb.append(" · admin note: ").append('"').append(note).append('"');
        sb.append(". Use /ban or /pardon to decide.");
        return sb.toString();
    }

    /** Best-effort one-level extractor for a string-valued field; returns null otherwise. */
    private String jsonExtract(String src, String field) {
        String key = "\"" + field + "\"";
        // The key is found by plain text search, so its first appearance anywhere wins, even
        // inside another field's value.
        int k = src.indexOf(key);
        if (k < 0) return null;
        int colon = src.indexOf(':', k + key.length());
        if (colon < 0) return null;
        int i = colon + 1;
        while (i < src.length() && Character.isWhitespace(src.charAt(i))) i++;
        // Values that are not strings, such as numbers, null or objects, yield null.
        if (i >= src.length() || src.charAt(i) != '"') return null;
        StringBuilder b = new StringBuilder();
        for (int j = i + 1; j < src.length(); j++) {
            char c = src.charAt(j);
            // A backslash makes the next character literal: \" becomes " and \n becomes a plain n.
            if (c == '\\' && j + 1 < src.length()) { b.append(src.charAt(j + 1)); j++; continue; }
            if (c == '"') return b.toString();
            b.append(c);
        }
        // Reached only when the string value never closes.
        return null;
    }

    public void shutdown() {
        // shutdownNow interrupts the running request and discards any queued ones.
        exec.shutdownNow();
    }
}
