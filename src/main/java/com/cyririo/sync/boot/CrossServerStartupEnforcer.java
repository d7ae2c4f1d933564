package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;

import java.util.logging.Level;

/**
 * Applies the saved {@code network.cross-server.enabled} state once every manager exists.
 *
 * <p>ConfigLoader sets the flag raw, before anything is built, and the Inits start the
 * cross-server tasks without looking at it. When the saved state is OFF, the flag is set
 * back to ON so that {@link NovaSyncPlugin#applyCrossServerState(boolean)} sees a real
 * ON→OFF transition (the controller does nothing when the flag already matches) and tears
 * the cross-server subsystems down.
 *
 * <p>Not instantiable — static entry point only.
 */
public final class CrossServerStartupEnforcer {

    private CrossServerStartupEnforcer() {}

    /**
     * Must run after every manager is built, because the OFF transition tears down what the Inits
     * started.
     */
    public static void apply(NovaSyncPlugin plugin) {
        if (plugin.isCrossServerEnabled()) {
            plugin.getLogger().info("[CrossServer] startup state = ON");
            return;
        }
        try {
            // Without this raw ON, applyCrossServerState(false) would find the flag already false,
            // do nothing, and leave the cross-server tasks running.
            plugin.setCrossServerEnabledRaw(true);
            plugin.applyCrossServerState(false);
            plugin.getLogger().info("[CrossServer] startup state = OFF (network.cross-server.enabled=false)");
        } catch (Throwable t) {
            // A failure is logged and startup continues.
            plugin.getLogger().log(Level.SEVERE, "[CrossServer] FAILED to apply startup state OFF", t);
        }
    }
}
