package com.cyririo.sync.net;

import com.cyririo.sync.CertPinHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PublicIpDetector {

    private final JavaPlugin plugin;

    public PublicIpDetector(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Detects the server's public IP via external services, trying each
     * service in order until one returns an IPv4 address.
     * @return Detected public IP, or null on failure
     */
    public String detectPublicIp() {
        // Services are tried in this order; the first 200 response whose first line is an
        // IPv4-shaped string wins.
        String[] services = {
                "https://api.ipify.org",
                "https://ifconfig.me",
                "https://checkip.amazonaws.com"
        };
        for (String url : services) {
            try {
                HttpURLConnection conn = (HttpURLConnection)
                    URI.create(url).toURL().openConnection();
                // Pinning is applied before any connect; a rejected certificate surfaces as an
                // exception and moves on to the next service.
                CertPinHelper.apply(conn);
                // Each service is capped at 5 s connect plus 5 s read, so the worst case with all
                // three failing is about 30 s of blocking.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "NovaSyncPlugin/"
                    + plugin.getDescription().getVersion());
                conn.setInstanceFollowRedirects(true);
                if (conn.getResponseCode() == 200) {
                    try (var reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(),
                            StandardCharsets.UTF_8))) {
                        String line = reader.readLine();
                        if (line != null && !line.trim().isEmpty()) {
                            String trimmed = line.trim();
                            // Validate it looks like an IPv4 address
                            if (trimmed.matches("^(\\d{1,3}\\.){3}\\d{1,3}$")) {
                                return trimmed;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Try next service
            }
        }
        // A non-200 status, empty body or failed match for every service ends here too, not only
        // network errors.
        return null; // All services failed
    }

    /**
     * Detects a playit.gg tunnel hostname from the local playit.toml config file.
     *
     * <p>Best-effort parse of {@code /etc/playit/playit.toml}: requires the playit
     * daemon to be running, then looks for {@code [[tunnels]]} blocks whose
     * {@code local_port} matches {@code targetPort}. If no block yields a hostname,
     * {@code null} is returned.</p>
     *
     * <p>{@link Files#readAllLines} throws {@link AccessDeniedException} when the
     * JVM has no read permission; that case is logged and {@code null} is returned.</p>
     *
     * @param targetPort The local minecraft port the tunnel must forward to.
     * @return Discovered hostname, or {@code null} on any failure (permission, parse,
     *         no-tunnels-defined, daemon-not-running).
     */
    public String detectPlayitTunnel(int targetPort) {
        File toml = new File("/etc/playit/playit.toml");
        // No daemon probe or log happens when the file is absent.
        if (!toml.exists()) return null; // playit not installed — silent skip

        // Check if playit daemon is running
        boolean running = false;
        try {
            // Try pgrep first
            ProcessBuilder pb = new ProcessBuilder("pgrep", "-x", "playit");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // pgrep -x matches the exact process name only; exit 0 means at least one match. A
            // missing pgrep throws and falls to systemctl.
            int exit = p.waitFor();
            running = (exit == 0);
        } catch (Exception ignored) {}

        if (!running) {
            // Fallback to systemctl
            try {
                ProcessBuilder pb = new ProcessBuilder("systemctl", "is-active", "--quiet", "playit");
                pb.redirectErrorStream(true);
                Process p = pb.start();
                int exit = p.waitFor();
                running = (exit == 0);
            } catch (Exception ignored) {}
        }

        if (!running) {
            plugin.getLogger().info("[NetworkConfig] playit.toml found but daemon not running — skipping tunnel detection");
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(toml.toPath(), StandardCharsets.UTF_8);

            // Parse minimal TOML: look for [[tunnels]] blocks with local_port matching targetPort
            boolean inTunnel = false;
            String currentDomain = null;
            int currentPort = -1;

            for (String raw : lines) {
                String line = raw.trim();
                // Sub-tables like [[tunnels.x]] are treated as a new tunnel start, which resets
                // the collected domain and port.
                if (line.equals("[[tunnels]]") || line.startsWith("[[tunnels.")) {
                    // Flush previous tunnel state before starting new one
                    if (inTunnel && currentPort == targetPort && currentDomain != null) {
                        plugin.getLogger().info("[NetworkConfig] playit detected — using tunnel hostname "
                                + currentDomain + " for public-host (auto-detected NAT environment)");
                        return currentDomain;
                    }
                    inTunnel = true;
                    currentDomain = null;
                    currentPort = -1;
                    continue;
                }
                if (!inTunnel) continue;
                // Any other table header ends the tunnel block; a matching block returns here,
                // otherwise parsing ignores keys until the next tunnel header.
                if (line.startsWith("[") && !line.startsWith("[[tunnels")) {
                    // Exited the tunnel block — check if this block matches target port
                    if (currentPort == targetPort && currentDomain != null) {
                        plugin.getLogger().info("[NetworkConfig] playit detected — using tunnel hostname "
                                + currentDomain + " for public-host (auto-detected NAT environment)");
                        return currentDomain;
                    }
                    inTunnel = false;
                    continue;
                }
                // Parse key = value pairs inside a tunnel block
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String key = line.substring(0, eq).trim();
                String val = line.substring(eq + 1).trim();
                // Strip surrounding quotes (TOML strings)
                if (val.length() >= 2 && val.charAt(0) == '"' && val.charAt(val.length() - 1) == '"') {
                    val = val.substring(1, val.length() - 1);
                }
                if (key.equals("local_port") || key.equals("port_count")) {
                    // port_count is accepted as a key but never stored; a non-numeric local_port
                    // leaves currentPort at -1, so that block cannot match.
                    try { if (key.equals("local_port")) currentPort = Integer.parseInt(val); } catch (NumberFormatException ignored) {}
                }
                // Hostname candidates in priority order:
                // friend_facing, then custom, assigned_domain, name
                if (key.equals("friend_facing") && !val.isEmpty()) {
                    currentDomain = val;
                } else if (key.equals("custom") && !val.isEmpty() && currentDomain == null) {
                    currentDomain = val;
                } else if (key.equals("assigned_domain") && !val.isEmpty() && currentDomain == null) {
                    currentDomain = val;
                } else if (key.equals("name") && !val.isEmpty() && currentDomain == null) {
                    // Last resort: only used when no better candidate was found
                    currentDomain = val;
                }
            }

            // EOF reached — check last tunnel block
            if (inTunnel && currentPort == targetPort && currentDomain != null) {
                plugin.getLogger().info("[NetworkConfig] playit detected — using tunnel hostname "
                        + currentDomain + " for public-host (auto-detected NAT environment)");
                return currentDomain;
            }

            // No [[tunnels]] block at all — log an informational note and return null.
            if (!inTunnel) {
                plugin.getLogger().info(
                    "[NetworkConfig] playit.toml readable but contains no [[tunnels]] — "
                    + "tunnels are cloud-managed. Hostname should have been set by "
                    + "install.sh at install time. If public-host is wrong, set it "
                    + "manually in Dashboard → Settings → Network → Public host."
                );
            }
            return null;
        } catch (AccessDeniedException e) {
            plugin.getLogger().warning(
                "[NetworkConfig] Cannot read playit.toml — file is owned by root and "
                + "this plugin runs as '" + System.getProperty("user.name", "?")
                + "'. Playit detection was already handled by install.sh at install "
                + "time. To enable runtime re-detection, run: "
                + "sudo chmod 644 /etc/playit/playit.toml"
            );
        } catch (Exception e) {
            plugin.getLogger().warning("[NetworkConfig] Failed to parse playit.toml: " + e.getMessage());
        }
        return null;
    }

}
