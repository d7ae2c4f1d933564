package com.cyririo.sync;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

/**
 * Best-effort UPnP port forwarding so players on the public internet can
 * connect directly.
 *
 * <p>How it works: {@code org.bitlet.weupnp.GatewayDiscover} probes the LAN
 * for a UPnP-enabled router, then we add TCP port mappings forwarding public
 * :{@code gamePort} + :{@code dashboardPort} (and optionally the voice HTTPS
 * port) to this machine. We log the external IP the gateway reports.
 *
 * <p>Caveats:
 * <ul>
 *   <li><b>CGNAT</b> — if the external IP the gateway reports is itself a
 *       private or carrier-grade NAT address, inbound traffic from the
 *       internet won't reach us; the admin gets a warning recommending a
 *       tunnel.</li>
 *   <li><b>Disabled UPnP</b> — if no gateway is found, a warning is logged
 *       and no mappings are made.</li>
 *   <li><b>Already mapped</b> — an existing mapping to us is kept; a mapping
 *       to another client is removed and replaced.</li>
 * </ul>
 */
public final class UpnpPortForward {

    private static final Logger LOG = Logger.getLogger("NovaSync-UPnP");

    private final NovaSyncPlugin plugin;
    private GatewayDevice gateway;
    private final Set<Integer> mappedPorts = new HashSet<>();

    private volatile String externalIp;
    private volatile String localLanIp;
    private volatile boolean cgnatDetected;

    public UpnpPortForward(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Discover the gateway and add port mappings. Returns {@code true} if at
     * least one mapping succeeded. Never throws.
     */
    public boolean discoverAndMap(int gamePort, int dashboardPort) {
        return discoverAndMap(gamePort, dashboardPort, -1);
    }


    /**
     * The voice port is mapped only if positive and distinct from the other two, so one port is
     * never deleted and re-added twice. The two-port overload passes -1 to disable it.
     */
    public boolean discoverAndMap(int gamePort, int dashboardPort, int voiceHttpsPort) {
        try {
            GatewayDiscover discover = new GatewayDiscover();
            discover.discover(); // multicast probe on the LAN
            // Null means no UPnP gateway answered; nothing is mapped and false is returned.
            gateway = discover.getValidGateway();
            if (gateway == null) {
                LOG.warning("[UPnP] No UPnP gateway found on the LAN. "
                    + "Set network.upnp.enabled=false in config to silence this. "
                    + "Workarounds: forward ports manually on your router, OR keep using Playit.gg.");
                return false;
            }

            externalIp = gateway.getExternalIPAddress();
            localLanIp = gateway.getLocalAddress().getHostAddress();
            LOG.info("[UPnP] Gateway: " + gateway.getFriendlyName()
                + " (model=" + gateway.getModelName() + ")"
                + " external=" + externalIp
                + " lan=" + localLanIp);

            // Mapping still proceeds when CGNAT is detected; the router accepts it even though
            // public inbound will not arrive.
            cgnatDetected = isCgnatOrPrivate(externalIp);
            if (cgnatDetected) {
                LOG.warning("[UPnP] External IP " + externalIp + " looks like CGNAT/private. "
                    + "Port mapping will succeed on the router but inbound from the public internet "
                    + "will still be blocked. You need a tunnel like Cloudflare Tunnel or Playit.gg, "
                    + "or ask your ISP for a public IP.");
            }

            // Non-short-circuit |=, so every mapping is attempted. True means at least one
            // succeeded.
            boolean any = false;
            // TCP-only mappings
            any |= addMapping(gamePort,      "TCP", "Nova MC game");
            any |= addMapping(dashboardPort, "TCP", "Nova dashboard");
            if (voiceHttpsPort > 0 && voiceHttpsPort != gamePort && voiceHttpsPort != dashboardPort) {
                any |= addMapping(voiceHttpsPort, "TCP", "Nova voice HTTPS");
            }
            return any;
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "[UPnP] discovery failed: " + t.getMessage(), t);
            return false;
        }
    }

    private boolean addMapping(int port, String protocol, String description) {
        if (gateway == null) return false;
        try {
            // Already mapped to us? Skip.
            PortMappingEntry existing = new PortMappingEntry();
            // A mapping already pointing at this LAN IP is recorded as ours, so cleanup() will
            // remove it as well.
            if (gateway.getSpecificPortMappingEntry(port, protocol, existing)) {
                // localLanIp is always set before addMapping runs, since discoverAndMap assigns it
                // right after finding the gateway.
                if (localLanIp.equals(existing.getInternalClient())) {
                    mappedPorts.add(port);
                    LOG.info("[UPnP] " + protocol + ":" + port + " already mapped to us.");
                    return true;
                }
                // Mapped to someone else — try to take it over.
                gateway.deletePortMapping(port, protocol);
            }

            boolean ok = gateway.addPortMapping(port, port, localLanIp, protocol, description);
            if (ok) {
                mappedPorts.add(port);
                LOG.info("[UPnP] mapped " + protocol + ":" + port + " → " + localLanIp + ":" + port);
            } else {
                LOG.warning("[UPnP] router refused mapping for " + protocol + ":" + port);
            }
            return ok;
        } catch (Exception e) {
            LOG.warning("[UPnP] add " + protocol + ":" + port + " failed: " + e.getMessage());
            return false;
        }
    }

    /** Best-effort unmap of everything we added. */
    public void cleanup() {
        // All mappings are TCP, so mappedPorts holds only TCP ports and cleanup deletes only TCP.
        if (gateway == null || mappedPorts.isEmpty()) return;
        // Failures are logged at FINE and skipped; the set is cleared regardless, so a second call
        // does nothing.
        for (int port : mappedPorts) {
            try {
                gateway.deletePortMapping(port, "TCP");
                LOG.info("[UPnP] removed mapping TCP:" + port);
            } catch (Exception e) {
                LOG.fine("[UPnP] cleanup TCP:" + port + " failed: " + e.getMessage());
            }
        }
        mappedPorts.clear();
    }

    public String getExternalIp() { return externalIp; }
    public boolean isCgnat() { return cgnatDetected; }

    /**
     * Heuristic: an RFC1918 LAN IP, or anything in 100.64.0.0/10
     * (carrier-grade NAT per RFC6598) means we're behind a NAT before
     * reaching the public internet. Missing or unresolvable addresses count
     * as private; non-IPv4 addresses do not.
     */
    private static boolean isCgnatOrPrivate(String ip) {
        if (ip == null || ip.isEmpty()) return true;
        try {
            InetAddress a = InetAddress.getByName(ip);
            byte[] b = a.getAddress();
            // Non-IPv4 (e.g. IPv6) addresses are treated as public.
            if (b.length != 4) return false;
            // Masks to unsigned: the byte -64 becomes 192.
            int a0 = b[0] & 0xFF, a1 = b[1] & 0xFF;
            if (a0 == 10) return true;                                                // 10.0.0.0/8
            if (a0 == 172 && a1 >= 16 && a1 <= 31) return true;                      // 172.16.0.0/12
            if (a0 == 192 && a1 == 168) return true;                                  // 192.168.0.0/16
            if (a0 == 100 && a1 >= 64 && a1 <= 127) return true;                     // 100.64.0.0/10 CGNAT
            return false;
        } catch (Exception e) {
            // An unparseable or unresolvable address counts as private.
            return true;
        }
    }
}
