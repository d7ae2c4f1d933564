package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.net.PublicIpDetector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.UUID;

/**
 * First-boot tasks for {@link NovaSyncPlugin}: stale URL migration,
 * network key generation, async public-host detection, recovery code
 * creation and trial license grant. Each step is its own method and
 * they run in a fixed order.
 */
public final class FirstBootBootstrap {

    private final NovaSyncPlugin plugin;
    private final PublicIpDetector publicIpDetector;

    public FirstBootBootstrap(NovaSyncPlugin plugin, PublicIpDetector publicIpDetector) {
        this.plugin = plugin;
        this.publicIpDetector = publicIpDetector;
    }

    /**
     * Run all first-boot tasks in sequence.
     */
    public void runAll() {
        // The steps run in this order: URL migration, network key, async host detection, recovery
        // code, trial license. Host detection only schedules work, so its config write lands
        // later, after the synchronous steps have saved.
        migrateStaleRailwayUrls();
        autoGenerateNetworkKey();
        autoDetectPublicHost();
        ensureRecoveryCode();
        autoGrantTrialLicense();
    }

    private void migrateStaleRailwayUrls() {
        // One-shot URL migration: if config.yml still points the global-bans
        // URLs at the old host, rewrite them to the current defaults.
        // Idempotent.
        try {
            // A match is a substring match on the host, so any URL containing it is replaced with
            // the full default, whatever its path or scheme.
            String oldHost = "legacy-bans-server.example";
            String newPublish = "https://bans-hub.example/api/global-bans/publish";
            String newLookup  = "https://bans-hub.example/api/global-bans/lookup";
            String curPublish = plugin.getConfig().getString("global-bans.publish-url", "");
            String curLookup  = plugin.getConfig().getString("global-bans.lookup-url", "");
            boolean migrated = false;
            if (curPublish != null && curPublish.contains(oldHost)) {
                plugin.getConfig().set("global-bans.publish-url", newPublish);
                migrated = true;
            }
            if (curLookup != null && curLookup.contains(oldHost)) {
                plugin.getConfig().set("global-bans.lookup-url", newLookup);
                migrated = true;
            }
            if (migrated) {
                // The config is saved only when a rewrite happened. A second run finds no old host
                // and writes nothing.
                plugin.atomicSaveConfig();
                plugin.getLogger().info("[GlobalBans] migrated stale Railway URL to bans-hub.example");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[GlobalBans] URL migration failed: " + t.getMessage());
        }
    }

    private void autoGenerateNetworkKey() {
        // Auto-generate a network key when none is set (or it is still
        // "changeme") so users never have to edit config to link servers.
        String existingNetKey = plugin.getCredential("network.key", "");
        // Null, empty, and "changeme" in any letter case all count as unset. Any other value is
        // kept as is.
        if (existingNetKey == null || existingNetKey.isEmpty() || "changeme".equalsIgnoreCase(existingNetKey)) {
            String auto = UUID.randomUUID().toString();
            plugin.setCredential("network.key", auto);
            // Log only the last 4 chars so the full network secret doesn't
            // end up in log files. The full key is kept in the credential
            // store and can be revealed from the dashboard.
            String banner = "=".repeat(66);
            // A random UUID string is always 36 characters, so the suffix is its last 4. The
            // length check only matters for shorter values.
            String suffix = auto.length() >= 4 ? auto.substring(auto.length() - 4) : auto;
            plugin.getLogger().info(banner);
            plugin.getLogger().info("[NovaSync] Auto-generated network.key for this node.");
            plugin.getLogger().info("[NovaSync]   key suffix: …" + suffix + "  (full key stored in private/credentials.json)");
            plugin.getLogger().info("[NovaSync] To link this node to a peer, copy the full key");
            plugin.getLogger().info("[NovaSync] from Owner -> NovaLink -> Network key (eye-icon");
            plugin.getLogger().info("[NovaSync] reveal) and paste it into the peer's same field.");
            plugin.getLogger().info(banner);
        }
    }

    private void autoDetectPublicHost() {
        // Detection runs asynchronously so a slow WAN lookup doesn't stall
        // startup.
        //
        // Condition for re-detection:
        //   1. Current value is empty / "auto" → first-time detection
        //   2. Current value is a raw IPv4 → may be an unroutable WAN
        //      address behind NAT; re-check for a Playit tunnel and
        //      replace it if one is found.
        String existingHost = plugin.getConfig().getString("network.public-host", "");
        boolean isEmpty = existingHost == null || existingHost.isEmpty() || "auto".equalsIgnoreCase(existingHost);
        boolean isRawIp = existingHost != null && existingHost.matches("^(\\d{1,3}\\.){3}\\d{1,3}$");
        if (isEmpty || isRawIp) {
            final boolean wasIp = isRawIp;
            final String oldHost = existingHost;
            // This runs off the main thread. Only the detector calls and getPort happen here;
            // config changes go back to the main thread below.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                int port = plugin.getServer().getPort();
                // Priority 1: Playit tunnel (reachable from outside)
                String detected = publicIpDetector.detectPlayitTunnel(port);
                String source = "playit";
                if (detected == null) {
                    detected = publicIpDetector.detectPublicIp();
                    source = "ip-service";
                    // Re-detecting on an existing IP value and the IP service
                    // returned the same address: nothing to change.
                    if (wasIp && detected != null && detected.equals(oldHost)) {
                        // Returning here skips the write and the log when the IP service agrees
                        // with the stored address. A changed IP still falls through and overwrites
                        // it.
                        return;
                    }
                }
                if (detected != null) {
                    final String d = detected;
                    final String s = source;
                    // Config is written back on the main thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        plugin.getConfig().set("network.public-host", d);
                        plugin.saveConfig();
                        plugin.getLogger().info("[NetworkConfig] Auto-detected public host: " + d + " (via " + s + ")");
                        plugin.getLogger().info("[NetworkConfig] Players can join at " + d + ":" + plugin.getServer().getPort());
                        if ("ip-service".equals(s)) {
                            plugin.getLogger().info("[NetworkConfig] Using Playit or a tunnel? The detected WAN IP won't work behind NAT. Set your tunnel hostname in Settings -> Integrations -> Network -> Public host, or click 'Redetect' after starting Playit.");
                        }
                    });
                } else {
                    // This warning is logged from the async thread. The stored value is left
                    // untouched, so a previous raw IP remains in place.
                    plugin.getLogger().warning("[NetworkConfig] Could not auto-detect public host. Set Settings -> Integrations -> Network -> Public host manually so players know what address to connect to.");
                }
            });
        }
    }

    private void ensureRecoveryCode() {
        // Dashboard recovery code. Generated once, persisted in config.yml
        // under dashboard.recovery-code, and mirrored to a RECOVERY.txt file
        // inside the plugin data folder so the admin has one file to back
        // up. The code itself is NOT logged to the console.
        String existingRecovery = plugin.getConfig().getString("dashboard.recovery-code", "");
        // A recovery code is created only when none exists, so an existing code is never replaced
        // here.
        if (existingRecovery == null || existingRecovery.isEmpty()) {
            String code = UUID.randomUUID().toString();
            plugin.getConfig().set("dashboard.recovery-code", code);
            // The config is saved before the file is written, so a failed write still leaves the
            // code in config.yml.
            plugin.saveConfig();
            try {
                File recoveryFile = new File(plugin.getDataFolder(), "RECOVERY.txt");
                String contents = "NovaSyncPlugin — Dashboard Recovery Code\n"
                    + "=========================================\n"
                    + "\n"
                    + "Keep this file safe. If you lose your dashboard password, POST the\n"
                    + "code below to /api/credentials/reset-with-recovery and your login\n"
                    + "will be reset WITHOUT a server restart.\n"
                    + "\n"
                    + "Example (change the host/port to match your dashboard):\n"
                    + "\n"
                    + "  curl -k -X POST http://localhost:8585/api/credentials/reset-with-recovery \\\n"
                    + "    -H \"Content-Type: application/json\" \\\n"
                    + "    -d '{\"code\":\"" + code + "\",\"newUsername\":\"admin\",\"newPassword\":\"YourNewPass123\"}'\n"
                    + "\n"
                    + "The code is single-use: after a successful reset, a fresh code is\n"
                    + "written to this file. Back up RECOVERY.txt somewhere off-server\n"
                    + "(password manager, encrypted notes) and DO NOT commit it to git.\n"
                    + "\n"
                    + "Fallback: drop an empty RESET-LOGIN.txt into this folder and restart\n"
                    + "the server — credentials reset to admin/changeme.\n";
                Files.writeString(recoveryFile.toPath(), contents, StandardCharsets.UTF_8);
                // Best-effort perm restrict (POSIX-only — skipped elsewhere).
                try {
                    // Restricting the file to owner read/write fails on non-POSIX file systems.
                    // That is ignored, and the file keeps its default permissions.
                    Files.setPosixFilePermissions(recoveryFile.toPath(),
                        EnumSet.of(PosixFilePermission.OWNER_READ,
                                   PosixFilePermission.OWNER_WRITE));
                } catch (UnsupportedOperationException | IOException ignored) {}
                String bannerR = "=".repeat(66);
                plugin.getLogger().info(bannerR);
                plugin.getLogger().info("[Recovery] Admin recovery code written to:");
                plugin.getLogger().info("[Recovery]   " + recoveryFile.getAbsolutePath());
                plugin.getLogger().info("[Recovery] Back this file up somewhere safe — it's your");
                plugin.getLogger().info("[Recovery] password-reset lifeline if you lose dashboard access.");
                plugin.getLogger().info(bannerR);
            } catch (Exception e) {
                // Non-fatal — the code is still in config.yml.
                plugin.getLogger().warning("[Recovery] Failed to write RECOVERY.txt: " + e.getMessage()
                    + " (code is still in config.yml under dashboard.recovery-code)");
            }
        }
    }

    private void autoGrantTrialLicense() {
        // With no license key set, grant a 180-day trial license.
        String existingKey = plugin.getCredential("license.key", "");
        // The empty string is passed as the default, so an absent key reads as empty and triggers
        // the trial grant.
        if (existingKey.isEmpty()) {
            // The expiry is local wall-clock time with no zone, formatted to the second.
            LocalDateTime trialExpiry = LocalDateTime.now().plusDays(180);
            String trialExpiryStr = trialExpiry.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // The key is stored through the credential store, while the tier and expiry go to
            // config.yml. Only the config is saved here.
            plugin.setCredential("license.key", "TRIAL-AUTO-6MONTH");
            plugin.getConfig().set("license.tier", "6month");
            plugin.getConfig().set("license.expires", trialExpiryStr);
            plugin.saveConfig();
            plugin.getLogger().info("[License] 6-month free trial activated! All features unlocked until " + trialExpiryStr);
        }
    }
}
