package com.cyririo.sync;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * WhatsApp notifier via the CallMeBot API.
 *
 * Lands on your phone with a push notification.
 *
 * API call: GET https://api.callmebot.com/whatsapp.php
 * Params: phone (with +CC), text (URL-encoded), apikey
 *
 * Local rate limit: at most 1 message per 30s.
 */
public class WhatsAppNotifier {

  /**
   * Shared by every send, both instance and static, so connections can be reused; only the connect
   * phase is bounded here, and each request sets its own overall timeout.
   */
  private static final String CALLMEBOT_URL = "https://api.callmebot.com/whatsapp.php";
  private static final HttpClient HTTP = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  private final NovaSyncPlugin plugin;
  private final Logger logger;
  private final String phone;
  /** Every outgoing message is prefixed with this so each WA message names
   *  the server. Derived from network.region (upper-cased, cut at the first
   *  '-'). */
  private final String serverTag;
  private final String apiKey;
  private final String dashboardUrl;

  // Local 30s cooldown between WhatsApp sends.
  private long lastSentTime = 0;
  /**
   * Window checked against lastSentTime in send(); a message arriving 29,999 ms after the previous
   * dispatch is dropped, not queued.
   */
  private static final long MIN_INTERVAL_MS = 30_000;

  /**
   * Reads every setting once, so config edits to phone, apikey, region or dashboard URL take
   * effect only when a new notifier is built. The enabled, mute and per-event flags are re-read on
   * each call.
   */
  public WhatsAppNotifier(NovaSyncPlugin plugin) {
    this.plugin = plugin;
    this.logger = plugin.getLogger();
    this.phone  = plugin.getConfig().getString("whatsapp.phone", "");
    this.apiKey = plugin.getCredential("whatsapp.apikey", "");
    // Region "eu-west" becomes "EU", giving the tag "[EU]"; a region with no '-' is kept whole, so
    // "us" becomes "[US]".
    String region = plugin.getConfig().getString("network.region", "MC").toUpperCase();
    if (region.contains("-")) {
      region = region.substring(0, region.indexOf('-'));
    }
    this.serverTag = "[" + region + "]";

    // Dashboard URL: explicit > public-host > Bukkit server IP (or localhost).
    // Cached in `dashboardUrl` for the lifetime of the notifier.
    int apiPort = plugin.getConfig().getInt("api.port", 8585);
    // The explicit URL wins outright and is only trimmed, so it must already include scheme and
    // path.
    String explicit = plugin.getConfig().getString("whatsapp.dashboard-url", "");
    String pubHost  = plugin.getConfig().getString("network.public-host", "");
    if (explicit != null && !explicit.isBlank()) {
      this.dashboardUrl = explicit.trim();
    } else if (pubHost != null && !pubHost.isBlank()) {
      boolean hasNginx = plugin.getConfig().getBoolean("network.public-host-uses-https", true);
      this.dashboardUrl = hasNginx
          ? "https://" + pubHost + "/dashboard"
          : "http://"  + pubHost + ":" + apiPort + "/dashboard";
    } else {
      // An empty server IP means the server binds all interfaces, so localhost is used as a
      // readable fallback.
      String ip = Bukkit.getIp();
      this.dashboardUrl = "http://" + ((ip == null || ip.isEmpty()) ? "localhost" : ip)
          + ":" + apiPort + "/dashboard";
    }

    // Startup self-check.
    boolean cfgEnabled  = plugin.getConfig().getBoolean("whatsapp.enabled", false);
    boolean cfgMute     = plugin.getConfig().getBoolean("whatsapp.notify-on.mute-all", false);
    // Only logs; isEnabled() still returns false in this case, so nothing is sent.
    if (cfgEnabled && (phone.isEmpty() || apiKey.isEmpty())) {
      logger.warning("[WhatsApp] Enabled but phone or apikey is empty — check config.yml");
    } else if (cfgEnabled) {
      // Shows the first four characters of the phone followed by "****" so the log confirms the
      // target without printing the full number.
      logger.info("[WhatsApp] Notifications enabled for " + phone.substring(0, 4) + "****"
          + (cfgMute ? " (MUTE-ALL active — no messages sent)" : ""));
    }
  }

  /**
   * All four conditions are re-evaluated on every call. Mute-all overrides enabled=true.
   */
  public boolean isEnabled() {
    return plugin.getConfig().getBoolean("whatsapp.enabled", false)
        && !phone.isEmpty()
        && !apiKey.isEmpty()
        && !plugin.getConfig().getBoolean("whatsapp.notify-on.mute-all", false);
  }

  /**
   * Each event's default is passed by its caller, so an event key missing from config falls back
   * to on or off per event rather than to one global default.
   */
  private boolean shouldFireWa(String eventKey, boolean defaultOn) {
    return plugin.getConfig().getBoolean("whatsapp.notify-on." + eventKey, defaultOn);
  }

  /**
   * Send a custom WhatsApp notification. Async, rate-limited, and failures are
   * logged but never thrown. No-op if muted, disabled, or on cooldown.
   * Routes through NotificationsRouter.
   */
  public void send(String message) { send(message, null); }

  /**
   * Order matters. The mute check comes first so a muted event produces only one audit row and no
   * router fan-out. The router and Discord mirror run before the WhatsApp checks, so other
   * channels still get the message when WhatsApp is disabled or rate-limited.
   */
  public void send(String message, String eventKey) {
    // Global kill-switch wins — even if whatsapp.enabled=true.
    if (plugin.getConfig().getBoolean("whatsapp.notify-on.mute-all", false)) {
      NotificationsRouter.appendAudit(
          eventKey, message, List.of(), "muted (whatsapp.notify-on.mute-all)");
      return;
    }
    // Events with a key fan out through NotificationsRouter.
    if (eventKey != null) {
      // A keyed event is handed to the router rather than mirrored directly, so the Discord mirror
      // runs only for the unkeyed path.
      NotificationsRouter.fire(eventKey, message, plugin);
    } else {
      // Raw send() without an event key — mirror the message text to Discord
      // too, but no event-key audit row.
      mirrorToDiscord(message);
    }
    // Without an event key, skips here and below leave no audit row; only the fine-level log
    // records a rate-limit skip.
    if (!isEnabled()) {
      // Disabled — log it so the admin sees the row was considered but skipped.
      if (eventKey != null) {
        NotificationsRouter.appendAudit(
            eventKey + " (wa)", message, List.of(),
            "whatsapp:disabled (whatsapp.enabled or creds missing)");
      }
      return;
    }
    long now = System.currentTimeMillis();
    // This is a single timestamp, not a queue. Bursts collapse to the first message, and the rest
    // are dropped for good.
    if (now - lastSentTime < MIN_INTERVAL_MS) {
      logger.fine("[WhatsApp] Rate limited — skipping: " + message);
      if (eventKey != null) {
        NotificationsRouter.appendAudit(
            eventKey + " (wa)", message, List.of(),
            "whatsapp:rate-limited (30s window)");
      }
      return;
    }
    // The timestamp is set before the HTTP call, so a failed or rejected request still starts the
    // 30s window.
    lastSentTime = now;
    if (eventKey != null) {
      NotificationsRouter.appendAudit(
          eventKey + " (wa)", message, List.of("whatsapp"),
          "whatsapp:dispatched");
    }

    // Encoding is UTF-8 so emoji and newlines in the message reach the API intact.
    final String encoded = URLEncoder.encode(message, StandardCharsets.UTF_8);
    final String url = CALLMEBOT_URL + "?phone=" + phone + "&text=" + encoded + "&apikey=" + apiKey;

    CompletableFuture.runAsync(() -> {
      try {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .GET()
            .timeout(Duration.ofSeconds(15))
            .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        String body = resp.body() == null ? "" : resp.body();
        String bodyLower = body.toLowerCase();
        // CallMeBot sometimes returns HTTP 200 with a body that documents a
        // delivery rejection. Treat them as failures so the operator sees the
        // problem in logs instead of silently assuming messages reached WA.
        //   "Message Not Sent." / "Message not sent" — CallMeBot's prefix
        //   "You have 0 messages left" — quota exhausted
        //   "APIKEY is invalid" / "apikey invalid" — credential rejected
        //   "User not allowed" — phone not allowed
        boolean realFailure = bodyLower.contains("message not sent")
            || bodyLower.contains("0 messages left")
            || bodyLower.contains("apikey is invalid")
            || bodyLower.contains("apikey invalid")
            || bodyLower.contains("user not allowed");
        // Success requires both a 200 status and the absence of every known rejection phrase in
        // the body.
        if (resp.statusCode() == 200 && !realFailure) {
          logger.info("[WhatsApp] Sent: "
              + message.substring(0, Math.min(50, message.length())));
        } else if (resp.statusCode() == 200 && realFailure) {
          // Distinguish quota vs invalid-key for the operator
          String hint = bodyLower.contains("0 messages left")
              || bodyLower.contains("subscribe")
              ? "QUOTA DEPLETED — subscribe at https://callmebot.com/" + phone.replace("+", "")
              : bodyLower.contains("invalid")
                  ? "APIKEY INVALID — re-verify with CallMeBot"
                  : "delivery rejected";
          logger.warning("[WhatsApp] Send rejected (HTTP 200 with error body): "
              + hint + " — message: "
              + message.substring(0, Math.min(60, message.length())));
        } else if (!bodyLower.contains("added into the queue") && !bodyLower.contains("messages per")) {
          logger.warning("[WhatsApp] Failed (HTTP " + resp.statusCode() + "): "
              + body.substring(0, Math.min(200, body.length())));
        } else {
          // Queued or deferred by CallMeBot's rate limit. Extract the
          // "X messages per Y minutes" so the log tells how long the queue takes.
          String rateHint = "";
          // Example: "1 messages per 5 minutes" gives msgs=1 and mins=5, so the hint reads "~5m
          // per slot". For 2 per 5 minutes, integer division gives 2.
          Matcher m = Pattern
              .compile("(\\d+)\\s*messages?\\s*per\\s*(\\d+)\\s*minutes", Pattern.CASE_INSENSITIVE)
              .matcher(body);
          if (m.find()) {
            try {
              int msgs = Integer.parseInt(m.group(1));
              int mins = Integer.parseInt(m.group(2));
              // Approximate per-slot wait: total window / messages-per-window.
              int perSlotMin = msgs > 0 ? mins / msgs : mins;
              rateHint = " (rate limit: " + msgs + "/" + mins + "m, ~"
                  + perSlotMin + "m per slot — upgrade to paid CallMeBot to remove)";
            } catch (NumberFormatException e) {
              // Numbers too large for an int — log without the hint.
            }
          }
          logger.info("[WhatsApp] Queued: "
              + message.substring(0, Math.min(50, message.length())) + rateHint);
        }
      } catch (Exception e) {
        logger.warning("[WhatsApp] Send error: " + e.getMessage());
      }
    });
  }

  /** Mirror the fully-formatted notification text to the Discord webhook so
   *  Discord carries the same readable message as WhatsApp. Raw POST of just
   *  the message text. No-op when no Discord webhook is configured. Error-safe:
   *  a Discord failure is logged but never affects the WhatsApp send. */
  private void mirrorToDiscord(String message) {
    String webhookUrl = plugin.getConfig().getString("logging.discord-webhook", "");
    // Checked on every call, so setting or clearing the webhook works without rebuilding the
    // notifier.
    if (webhookUrl == null || webhookUrl.isBlank()) return;
    // JSON-escape (backslash + quote + newline) so multi-line messages and
    // quotes in names don't break the JSON wire format.
    String escaped = message
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r");
    // Only backslash, quote, CR and LF are escaped. Other control characters pass through as they
    // are.
    String json = "{\"content\":\"" + escaped + "\"}";
    final String finalUrl = webhookUrl;
    CompletableFuture.runAsync(() -> {
      try {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(finalUrl))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .timeout(Duration.ofSeconds(10))
            .build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Any 2xx counts as success, since Discord webhooks usually answer 204 with an empty body.
        if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
          logger.warning("[Discord-mirror] Failed (HTTP " + resp.statusCode() + "): "
              + (resp.body() == null ? "" : resp.body().substring(0, Math.min(200, resp.body().length()))));
        } else if (plugin.isDebug()) {
          logger.info("[Discord-mirror] Sent: " + message.substring(0, Math.min(50, message.length())));
        }
      } catch (Exception e) {
        logger.warning("[Discord-mirror] Send error: " + e.getMessage());
      }
    });
  }

  // ── Convenience methods for common events ────────────────────────────────────

  // Every convenience method passes its eventKey as the 2nd argument so the
  // NotificationsRouter fans each fire out and audit-logs it.

  public void onCheatAlert(String playerName, String checkType, int violations) {
    // The per-event gate runs before send(), so an event that is switched off never reaches the
    // router or the audit log.
    if (!shouldFireWa("cheat-alert", true)) return;
    // Newlines split the WhatsApp message into lines, and text wrapped in asterisks shows as bold
    // in WhatsApp.
    send(serverTag + " ⚠️ *CHEAT*\n" + playerName + " — " + checkType
        + " ×" + violations + "\n" + dashboardUrl, "cheat-alert");
  }

  public void onPlayerJoin(String playerName) {
    if (!shouldFireWa("player-join", false)) return;
    send(serverTag + " 👋 " + playerName + " joined", "player-join");
  }

  public void onServerStart() {
    if (!shouldFireWa("server-start", true)) return;
    send(serverTag + " ✅ *Online*  " + nowHHMM() + "\n" + dashboardUrl, "server-start");
  }

  public void onServerStop() {
    if (!shouldFireWa("server-stop", true)) return;
    send(serverTag + " 🔴 *Stopping*  " + nowHHMM(), "server-stop");
  }

  public void onTpsDrop(double tps) {
    if (!shouldFireWa("tps-drop", true)) return;
    // TPS is formatted to one decimal place, for example 17.456 becomes "17.5". The output uses
    // the default locale, so the decimal separator may be a comma.
    send(serverTag + " ⚠️ *TPS " + String.format("%.1f", tps) + "* (target 20)\n"
        + dashboardUrl, "tps-drop");
  }

  public void onBanIssued(String playerName, String reason, String punisher) {
    if (!shouldFireWa("ban-issued", true)) return;
    send(serverTag + " 🔨 *BAN:* " + playerName + "\nby " + punisher
        + (reason != null && !reason.isBlank() ? " — " + reason : "") + "\n" + dashboardUrl, "ban-issued");
  }

  public void onBanLifted(String playerName, String pardonedBy) {
    if (!shouldFireWa("ban-lifted", false)) return;
    send(serverTag + " 🆓 *Unbanned:* " + playerName + "\nby " + pardonedBy
        + "\n" + dashboardUrl, "ban-lifted");
  }

  public void onWhitelistAdded(String playerName) {
    if (!shouldFireWa("whitelist-added", true)) return;
    send(serverTag + " ✅ *Whitelisted:* " + playerName + "\n" + dashboardUrl, "whitelist-added");
  }

  public void onWhitelistRemoved(String playerName) {
    if (!shouldFireWa("whitelist-removed", false)) return;
    send(serverTag + " ❌ *Unwhitelisted:* " + playerName + "\n" + dashboardUrl, "whitelist-removed");
  }

  public void onPlayerKicked(String playerName, String reason) {
    if (!shouldFireWa("player-kicked", false)) return;
    send(serverTag + " 👢 *Kicked:* " + playerName
        + (reason != null && !reason.isEmpty() ? "\nReason: " + reason : "")
        + "\n" + dashboardUrl, "player-kicked");
  }

  public void onFirstTimeJoin(String playerName) {
    if (!shouldFireWa("first-time-join", true)) return;
    send(serverTag + " 🌟 *NEW PLAYER:* " + playerName + " joined for the first time!", "first-time-join");
  }

  public void onPlayerQuit(String playerName, long sessionMinutes) {
    if (!shouldFireWa("player-quit", false)) return;
    send(serverTag + " 👋 " + playerName + " left (" + sessionMinutes + "m session)", "player-quit");
  }

  public void onOomCrash(String details) {
    if (!shouldFireWa("oom-crash", true)) return;
    send(serverTag + " 💥 *OOM / CRASH*\n" + details + "\n" + dashboardUrl, "oom-crash");
  }

  /** Fired when heap usage is high. */
  public void onHighMemory(double heapPercent, long usedBytes, long maxBytes) {
    if (!shouldFireWa("high-memory", true)) return;
    // Bytes are converted to MiB by integer division, for example 3,221,225,472 / 1,048,576 =
    // 3072.
    send(String.format("%s 🟠 *Heap %.1f%%* (%d/%d MB)\n%s",
        serverTag, heapPercent,
        usedBytes / 1_048_576L, maxBytes / 1_048_576L,
        dashboardUrl), "high-memory");
  }

  /** Fired when a peer goes offline. */
  public void onPeerOffline(String region) {
    if (!shouldFireWa("peer-offline", true)) return;
    send(serverTag + " 🔌 Peer OFFLINE: " + region, "peer-offline");
  }

  /** Fired when a previously-disconnected peer reconnects. */
  public void onPeerReconnected(String region) {
    // The key is "peer-reconnect", not "peer-reconnected", and config must use this exact
    // spelling.
    if (!shouldFireWa("peer-reconnect", false)) return;
    send(serverTag + " 🔁 Peer back: " + region, "peer-reconnect");
  }

  /** Fired when a backup fails. */
  public void onBackupFailed(String reason) {
    if (!shouldFireWa("backup-failed", true)) return;
    send(serverTag + " 💾 *BACKUP FAILED*\n" + reason
        + "\n" + dashboardUrl, "backup-failed");
  }

  /** Fired when OP is granted or revoked. */
  public void onOpChange(String playerName, boolean granted) {
    if (!shouldFireWa("op-change", true)) return;
    send(serverTag + " 🛡 *OP " + (granted ? "GRANTED" : "REVOKED") + "*\n"
        + "Player: " + playerName + "\n" + dashboardUrl, "op-change");
  }

  /** Fired when a world's difficulty changes. */
  public void onDifficultyChange(String world, String newDifficulty) {
    if (!shouldFireWa("difficulty-change", false)) return;
    send(serverTag + " 🌐 Difficulty " + world + " → " + newDifficulty, "difficulty-change");
  }

  /** Fired when an admin logs into the dashboard. */
  public void onDashboardLogin(String username, String role, String ip) {
    if (!shouldFireWa("dashboard-login", true)) return;
    // The IP is always passed through IpRedactor before it goes into a message.
    send(serverTag + " 🔐 *Dashboard login:* " + username
        + (role != null && !role.isBlank() ? " (" + role + ")" : "")
        + "\nfrom " + IpRedactor.redact(ip), "dashboard-login");
  }

  /** Fired on a failed dashboard login attempt — includes the failure count
   *  in a 60s window when it is above one. */
  public void onDashboardLoginFailed(String username, String ip, int attemptCountInWindow) {
    if (!shouldFireWa("dashboard-login-failed", true)) return;
    // The count is shown only when it is 2 or more, for example " (×3 in 60s)".
    send(serverTag + " 🚨 *FAILED login*: " + username + " from " + IpRedactor.redact(ip)
        + (attemptCountInWindow > 1 ? " (×" + attemptCountInWindow + " in 60s)" : ""),
        "dashboard-login-failed");
  }

  /** Fired when an admin account is changed. */
  public void onAdminAccountChange(String action, String targetUser, String targetRole, String byUser) {
    if (!shouldFireWa("admin-account-change", true)) return;
    send(serverTag + " 👥 *Admin " + action + ":* " + targetUser
        + (targetRole != null && !targetRole.isBlank() ? " → " + targetRole : "")
        + "\nby " + byUser, "admin-account-change");
  }

  /** Fired when a plugin is managed from the dashboard. */
  public void onPluginManaged(String action, String pluginName, String byAdmin) {
    if (!shouldFireWa("plugin-managed", true)) return;
    send(serverTag + " 🔌 Plugin *" + action + "*: " + pluginName
        + (byAdmin != null ? "\nby " + byAdmin : ""), "plugin-managed");
  }

  /** Fired when a factory reset is triggered. */
  public void onFactoryReset(String byAdmin, String ip) {
    if (!shouldFireWa("factory-reset", true)) return;
    send(serverTag + " ☢️ *FACTORY RESET TRIGGERED*\nby " + byAdmin
        + " from " + IpRedactor.redact(ip) + "\n" + dashboardUrl, "factory-reset");
  }

  /** Fired on a license event, with optional details. */
  public void onLicenseEvent(String event, String details) {
    if (!shouldFireWa("license-event", true)) return;
    send(serverTag + " 🔑 *License " + event + "*" + (details != null && !details.isBlank() ? "\n" + details : ""), "license-event");
  }

  /** Fired when a player is waiting for whitelist approval. */
  public void onPendingWhitelist(String playerName, String ip) {
    if (!shouldFireWa("pending-whitelist", true)) return;
    send(serverTag + " 🚪 *Pending whitelist:* " + playerName
        + "\nfrom " + IpRedactor.redact(ip)
        + "\nApprove: " + dashboardUrl, "pending-whitelist");
  }

  /** Returns "HH:MM 24h" for the current local system time, no seconds.
   *  Example: "14:32". */
  private static String nowHHMM() {
    // LocalTime.toString drops zero seconds, giving "HH:mm", for example 14:32. Local time uses
    // the JVM default zone.
    return LocalTime.now().withSecond(0).withNano(0).toString();
  }

  /**
   * Fires a one-off WhatsApp message to the given credentials directly
   * against CallMeBot, bypassing the per-server config, event-key filter,
   * mute switch and cooldown. Fire-and-forget; failures land in the server
   * log only.
   */
  public static void sendToCustomTarget(NovaSyncPlugin plugin, String phone, String apiKey, String message) {
    // An empty message is allowed; only a null message or a blank phone or key aborts.
    if (phone == null || phone.isBlank() || apiKey == null || apiKey.isBlank() || message == null) return;
    String encoded = URLEncoder.encode(message, StandardCharsets.UTF_8);
    // Unlike send(), the phone and key are URL-encoded here, so a leading '+' is sent as %2B.
    String url = CALLMEBOT_URL + "?phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8)
        + "&text=" + encoded
        + "&apikey=" + URLEncoder.encode(apiKey, StandardCharsets.UTF_8);
    CompletableFuture.runAsync(() -> {
      try {
        HttpRequest req = HttpRequest.newBuilder()
            .uri(URI.create(url)).GET().timeout(Duration.ofSeconds(15)).build();
        HttpResponse<String> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
        // Only non-200 replies are logged. A 200 with a rejection body counts as success on this
        // path.
        if (resp.statusCode() != 200 && plugin != null) {
          String body = resp.body() == null ? "" : resp.body();
          plugin.getLogger().warning("[WhatsApp/admin] HTTP " + resp.statusCode() + ": "
              + body.substring(0, Math.min(200, body.length())));
        }
      } catch (Exception e) {
        // A null plugin makes the call log nothing at all, including on errors.
        if (plugin != null) plugin.getLogger().warning("[WhatsApp/admin] send error: " + e.getMessage());
      }
    });
  }
}
