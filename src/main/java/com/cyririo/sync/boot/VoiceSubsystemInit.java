package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.VoiceChatBridge;
import com.cyririo.sync.VoiceHostManager;
import com.cyririo.sync.VoiceRelay;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Constructs the browser voice relay, initializes the pre-auth token secret,
 * and conditionally registers the Simple Voice Chat (SVC) bridge.
 *
 * <p>SVC is class-loaded reflectively to avoid a hard compile-time dependency
 * on the {@code de.maxhenkel.voicechat.api} classes — the server may run
 * without the Simple Voice Chat plugin installed.
 */
public final class VoiceSubsystemInit {

    private VoiceSubsystemInit() {}

    public record Result(VoiceRelay voiceRelay, VoiceHostManager voiceHostManager,
                  com.cyririo.sync.VoiceChatBridge voiceChatBridge) {}

    /**
     * Returns all three components; voiceChatBridge is null whenever SVC is absent, has no
     * service, or registration throws.
     */
    public static Result init(NovaSyncPlugin plugin) {
        // Browser voice relay.
        VoiceRelay voiceRelay = new com.cyririo.sync.VoiceRelay(plugin);

        // Load or generate the secret used to sign pre-auth voice session
        // tokens. Persisted in config.yml under voice.https.token-secret so it
        // stays the same across restarts.
        try {
            // A blank or missing value counts as absent and triggers generation; a non-blank value
            // that is not valid Base64 makes decode throw, landing in the catch below without a
            // secret being set.
            String cfgSecret = plugin.getConfig().getString("voice.https.token-secret", "");
            byte[] tokenSecret;
            if (cfgSecret != null && !cfgSecret.isBlank()) {
                tokenSecret = Base64.getDecoder().decode(cfgSecret);
            } else {
                // 64 random bytes; stored Base64-encoded, which takes 88 characters in config.yml.
                tokenSecret = new byte[64];
                new SecureRandom().nextBytes(tokenSecret);
                // Persist so the same secret is used on later starts.
                plugin.getConfig().set("voice.https.token-secret",
                    Base64.getEncoder().encodeToString(tokenSecret));
                // Saving writes the whole config file, so any in-memory config changes made
                // earlier are persisted here too.
                plugin.saveConfig();
                plugin.getLogger().info("[Voice/preauth] Generated new token secret (persisted to config.yml)");
            }
            // Reached only when the secret was decoded or generated without error; on failure the
            // relay keeps running with no secret.
            voiceRelay.setTokenSecret(tokenSecret);
        } catch (Throwable t) {
            // Don't brick the relay if the secret can't be set up — only
            // pre-auth tokens are disabled.
            plugin.getLogger().warning("[Voice/preauth] Token secret init failed: " + t.getMessage()
                + " — mobile pre-auth tokens disabled");
        }
        plugin.getLogger().info("[Voice] Browser voice relay ready (/voice to join)");

        VoiceHostManager voiceHostManager = new com.cyririo.sync.VoiceHostManager(plugin);

        // Register with Simple Voice Chat so Java mod-users can hear browser
        // voice. Reflective so NovaSync still loads cleanly without SVC.
        VoiceChatBridge voiceChatBridge = null;
        try {
            // Checking the plugin first keeps Class.forName from running when SVC is absent, so
            // the normal case logs info rather than a warning.
            if (plugin.getServer().getPluginManager().isPluginEnabled("voicechat")) {
                // registerPlugin(VoicechatPlugin) lives on BukkitVoicechatService.
                Class<?> svcServiceClass = Class.forName("de.maxhenkel.voicechat.api.BukkitVoicechatService");
                Object service = plugin.getServer().getServicesManager().load(svcServiceClass);
                if (service != null) {
                    com.cyririo.sync.VoiceChatBridge svcBridge = new com.cyririo.sync.VoiceChatBridge(plugin);
                    Class<?> pluginClass = Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin");
                    // Registration must succeed before the bridge is published; if invoke throws,
                    // voiceChatBridge stays null and the settings below are never applied.
                    svcServiceClass.getMethod("registerPlugin", pluginClass).invoke(service, svcBridge);
                    voiceChatBridge = svcBridge;
                    // Echo-guard: off by default.
                    svcBridge.setSvcEchoGuardEnabled(
                        plugin.getConfig().getBoolean("voice.svc-echo-guard", false));
                    // Auto-stop when the voice group empties.
                    svcBridge.setAutoStopOnEmptyEnabled(
                        plugin.getConfig().getBoolean("voice.auto-stop-empty.enabled", true));
                    // Defaults to 3 ticks when the key is missing.
                    svcBridge.setAutoStopGraceTicks(
                        plugin.getConfig().getInt("voice.auto-stop-empty.grace-ticks", 3));
                    plugin.getLogger().fine("[VoiceBridge] Registered with Simple Voice Chat");
                } else {
                    plugin.getLogger().info("[VoiceBridge] SVC loaded but BukkitVoicechatService not available");
                }
            } else {
                plugin.getLogger().info("[VoiceBridge] Simple Voice Chat not installed — "
                    + "Java mod-users won't hear browser voice (install voicechat plugin to enable)");
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("[VoiceBridge] Failed to register with SVC: " + t.getMessage());
        }
        return new Result(voiceRelay, voiceHostManager, voiceChatBridge);
    }
}
