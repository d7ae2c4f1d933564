package com.cyririo.sync.boot;

import com.cyririo.sync.GhostInteractInterceptor;
import com.cyririo.sync.KeepAliveExtender;
import com.cyririo.sync.NovaSyncPlugin;

/**
 * Static dispatcher for {@code onDisable} shutdown sequencing.
 */
public final class ShutdownOrchestrator {

    private ShutdownOrchestrator() {}

    /**
     * Teardown order matters: producers and network tasks stop first, the database closes last so
     * anything still flushing can write to it.
     */
    public static void shutdown(NovaSyncPlugin plugin) {

        // Stop Admin Dashboard GUI — try/catch lets shutdown continue if it throws.
        if (plugin.getAdminDashboardGUI() != null) {
            // Each step is wrapped so one failing component does not prevent the later ones,
            // especially the database close, from running.
            try { plugin.getAdminDashboardGUI().stop(); } catch (Throwable ignored) {}
        }

        // Shut down email sender
        if (plugin.getEmailSender() != null) {
            try { plugin.getEmailSender().shutdown(); } catch (Throwable ignored) {}
        }

        // WhatsApp server-stop notification
        if (plugin.getWhatsApp() != null && plugin.getWhatsApp().isEnabled()) {
            // Not wrapped in try/catch, so an exception here aborts every step after it, including
            // the database close.
            plugin.getWhatsApp().onServerStop();
        }

        // Stop memory watchdog before network/database teardown.
        if (plugin.getMemoryWatchdog() != null) {
            try { plugin.getMemoryWatchdog().stop(); } catch (Throwable ignored) {}
        }

        // Stop the role permission enforcer.
        if (plugin.getRolePermissionEnforcer() != null) {
            try { plugin.getRolePermissionEnforcer().shutdown(); } catch (Throwable ignored) {}
        }

        // Stop the off-site backup manager.
        if (plugin.getOffsiteBackupManager() != null) {
            try { plugin.getOffsiteBackupManager().shutdown(); } catch (Throwable ignored) {}
        }

        // Stop player state sync
        if (plugin.getPlayerStateSync() != null) {
            try { plugin.getPlayerStateSync().shutdown(); } catch (Throwable ignored) {}
        }

        // Stop economy rewards, economy events and voice bonus (best-effort)
        if (plugin.getEconomyRewards() != null) {
            // Flush playtime accumulators to the DB before the rewards task is stopped.
            try { plugin.getEconomyRewards().flushAllPlaytimeAccumulators(); } catch (Throwable ignored) {}
            try { plugin.getEconomyRewards().stop(); } catch (Throwable ignored) {}
        }
        if (plugin.getEconomyEventManager() != null) {
            try { plugin.getEconomyEventManager().stop(); } catch (Throwable ignored) {}
        }
        if (plugin.getVoiceBonusManager() != null) {
            try { plugin.getVoiceBonusManager().stop(); } catch (Throwable ignored) {}
        }

        // Stop ghost player interpolation
        if (plugin.getGhostPlayerManager() != null) {
            try { plugin.getGhostPlayerManager().stopInterpolation(); } catch (Throwable ignored) {}
        }

        // Uninstall all GhostInteractInterceptor handlers, after ghost
        // player interpolation has been stopped.
        try { GhostInteractInterceptor.uninstallAll(plugin); }
        catch (Throwable ignored) {}

        // Uninstall all KeepAliveExtender handlers, after the interceptor.
        try { KeepAliveExtender.uninstallAll(plugin); }
        catch (Throwable ignored) {}

        // Stop visual ghost mob manager
        if (plugin.getGhostMobManager() != null) {
            try { plugin.getGhostMobManager().stopInterpolation(); } catch (Throwable ignored) {}
        }

        // Stop the chunk upload sweep, then clean up UPnP mappings.
        if (plugin.getNetworkManager() != null) {
            // The chunk upload sweep stops before UPnP mappings are removed, so no upload runs
            // against a port being unmapped.
            try { plugin.getNetworkManager().stopChunkUploadSweep(); } catch (Throwable ignored) {}
            try { plugin.getNetworkManager().cleanupUpnp(); } catch (Throwable ignored) {}
        }

        // Shut down the chunk pull scheduler before DB close.
        if (plugin.getChunkPullScheduler() != null) {
            try { plugin.getChunkPullScheduler().shutdown(); } catch (Throwable ignored) {}
        }

        // Shut down the chunk apply scheduler before DB close.
        if (plugin.getChunkApplyScheduler() != null) {
            try { plugin.getChunkApplyScheduler().shutdown(); } catch (Throwable ignored) {}
        }

        // Shut down the block mutation sidecar before DB close.
        if (plugin.getBlockMutationSidecar() != null) {
            try { plugin.getBlockMutationSidecar().shutdown(); } catch (Throwable ignored) {}
        }

        // Close the outbound ServerLinkClient before the DB tears down.
        if (plugin.getServerLinkClient() != null) {
            try { plugin.getServerLinkClient().shutdown(); } catch (Throwable ignored) {}
        }

        // HTTP API and voice HTTPS server teardown.
        if (plugin.getHttpApiServerInit() != null) {
            // These stops and the logger shutdown are unguarded; a throw skips the database close.
            plugin.getHttpApiServerInit().stop();
        }
        // The voice HTTPS server has no null check, so it is expected to exist whenever shutdown
        // runs.
        plugin.getVoiceHttpsServer().stop();

        if (plugin.getServerLogger() != null) {
            plugin.getServerLogger().shutdown();
        }

        // Close database
        if (plugin.getDatabaseManager() != null) {
            // Closed last so every earlier step that persists state can still reach it.
            plugin.getDatabaseManager().close();
        }

        plugin.getLogger().info("NovaSyncPlugin disabled.");
    }

}
