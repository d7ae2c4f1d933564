package com.cyririo.sync.boot;

import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.GeoIpRedirect;
import com.cyririo.sync.NetworkBridgeListener;
import com.cyririo.sync.NetworkManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.PaperAutoConfig;
import com.cyririo.sync.PeerClient;
import com.cyririo.sync.PlayerRoutingListener;
import com.cyririo.sync.ServerControlManager;

/**
 * Network infrastructure — the cross-server bridge, GeoIP, routing rules,
 * and Paper auto-config, set up during NovaSyncPlugin.onEnable.
 *
 * The listeners are registered unconditionally.
 */
public final class NetworkInfraInit {

    private NetworkInfraInit() {}

    public record Result(ServerControlManager serverControlManager,
                         NetworkManager networkManager) {}

    /**
     * Every listener here is registered regardless of config; feature flags are checked by the
     * listeners themselves.
     */
    public static Result init(NovaSyncPlugin plugin, DatabaseManager databaseManager) {
        // Bring server.properties in line with our recommendations.
        new PaperAutoConfig(plugin).ensureServerProperties();

        ServerControlManager serverControlManager = new ServerControlManager(plugin);

        // Multi-server networking bridge.
        NetworkManager networkManager = new NetworkManager(plugin);
        // PeerClient gets the manager through a static setter before start, so peer calls made
        // during start or the pull task can reach it.
        PeerClient.setNetworkManager(networkManager);
        NetworkBridgeListener bridge = new NetworkBridgeListener(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(bridge, plugin);
        networkManager.start();
        // Chat and punishment messages pulled from peers are routed to the bridge listener.
        networkManager.startPullTask(bridge::onNetworkChat, bridge::onNetworkPunish);

        // GeoIP redirect. Always registered; see geo-routing.enabled.
        GeoIpRedirect geoRedirect = new GeoIpRedirect(plugin, networkManager);
        plugin.getServer().getPluginManager().registerEvents(geoRedirect, plugin);
        plugin.getLogger().fine("[GeoIP] Redirect listener registered — see geo-routing.enabled in config");

        // Player routing. Listener is always registered. Sets the global
        // default action to 'auto' if no value is configured.
        PlayerRoutingListener routingListener = new PlayerRoutingListener(plugin, databaseManager, networkManager);
        plugin.getServer().getPluginManager().registerEvents(routingListener, plugin);
        // The default is written to config.yml only when the key is absent, so an existing value,
        // including an empty one, is kept.
        if (!plugin.getConfig().contains("routing.global-default")) {
            plugin.getConfig().set("routing.global-default", "auto");
            plugin.saveConfig();
        }
        plugin.getLogger().fine("[Routing] Player routing listener registered — global default: "
                + plugin.getConfig().getString("routing.global-default", "auto"));

        return new Result(serverControlManager, networkManager);
    }
}
