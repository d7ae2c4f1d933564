package com.cyririo.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in loads through plugin.yml on the stand-in server, enables, serves /sethome and /home, and disables clean. */
class PluginStartTest {
    /**
     * A fresh directory for each test keeps this start independent of any other server's files.
     */
    @TempDir Path dir;

    @Test
    void startsHomesAndStops() throws Exception {
        // A configured owner login; with the default admin/changeme the config check reports CRITICAL at SEVERE.
        TestServer s = TestServer.start(dir, Map.of("dashboard.username", "owner", "dashboard.password", "test-" + System.nanoTime()));
        NovaSyncPlugin plugin = s.plugin();
        // The server is closed in finally, so a failed step still disables the plug-in before the
        // checks below.
        try {
            assertTrue(plugin.isEnabled(), "plug-in enabled");
            assertTrue(dir.resolve("plugins/NovaSyncPlugin/config.yml").toFile().isFile());

            s.run("join Alice");
            CraftPlayer alice = s.player("Alice");
            Location home = alice.getLocation();
            s.run("Alice: /sethome");
            assertTrue(alice.getReceived().stream().anyMatch(m -> m.startsWith("Home set: home")), alice.getReceived()::toString);

            // The move is 8 blocks in x and 5 in z. Checking x confirms the move took effect, so
            // /home really has to bring Alice back.
            s.run("move Alice " + (home.getX() + 8) + " " + home.getY() + " " + (home.getZ() + 5));
            assertEquals(home.getX() + 8, alice.getLocation().getX());

            s.run("Alice: /home");
            assertTrue(TestServer.await(() -> alice.getLocation().distance(home) < 0.01), () -> "back home, at " + alice.getLocation());
            s.run("quit Alice");
        } finally {
            s.close();
        }
        // Disabled state and collected problems are checked only after close.
        assertFalse(plugin.isEnabled(), "plug-in disabled");
        assertEquals(List.of(), s.problems);
    }
}
