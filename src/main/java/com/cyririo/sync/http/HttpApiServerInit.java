package com.cyririo.sync.http;

import com.cyririo.sync.DashboardHandler;
import com.cyririo.sync.DatabaseManager;
import com.cyririo.sync.NovaSyncPlugin;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Starts the plain-HTTP dashboard, API and peer API on {@code api.port}: one shared state, every
 * handler, each registering its own routes.
 */
public final class HttpApiServerInit {

    private final NovaSyncPlugin plugin;
    private final DatabaseManager db;

    private HttpServer server;
    private ExecutorService executor;
    private DashboardHandler dashboardHandler;
    private PeerApiHandler peerApiHandler;
    private VoiceApiHandler voiceApiHandler;
    private EconomyApiHandler economyApiHandler;
    private AdminApiHandler adminApiHandler;

    public HttpApiServerInit(NovaSyncPlugin plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /** Binds all interfaces; a failure is logged and leaves the API off. */
    public void start() {
        int port = plugin.getConfig().getInt("api.port", 8585);
        try {
            // InetSocketAddress with only a port binds the wildcard address, and a backlog of 0
            // leaves the queue length to the system default.
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (Exception e) {
            plugin.getLogger().severe("[HTTP] Could not bind api.port " + port + ": " + e.getMessage()
                + " — dashboard and peer API are unavailable");
            // Left null so stop() has nothing to close; the handler getters stay null too, because
            // no handler is built.
            server = null;
            return;
        }
        // Handlers block (main-thread hand-offs, long polls, event streams), so threads are not capped.
        AtomicInteger n = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "NovaSync-HTTP-" + n.incrementAndGet());
            // Daemon threads do not keep the JVM alive once the plugin stops.
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);

        HttpSharedState state = new HttpSharedState();
        AuthApiHandler auth = new AuthApiHandler(plugin, db, state);
        // The auth handler is put on the shared state before any other handler is constructed, so
        // every later handler can reach it through getAuth.
        state.setAuth(auth);
        dashboardHandler = new DashboardHandler(plugin, db, state);
        economyApiHandler = new EconomyApiHandler(plugin, db, state);
        adminApiHandler = new AdminApiHandler(plugin, db, state);
        peerApiHandler = new PeerApiHandler(plugin, db, state);
        voiceApiHandler = new VoiceApiHandler(plugin, db, state);
        // PlayerActionApiHandler takes dashboardHandler, so that one is built first; list order is
        // the order in which routes are registered.
        List<BaseApiHandler> handlers = List.of(
            auth, economyApiHandler,
            new PlayerApiHandler(plugin, db, state),
            new RoleApiHandler(plugin, db, state),
            new WhitelistApiHandler(plugin, db, state),
            new AnticheatApiHandler(plugin, db, state),
            new CoreProtectApiHandler(plugin, db, state),
            new OwnerApiHandler(plugin, db, state),
            new DevApiHandler(plugin, db, state),
            new PlayerActionApiHandler(plugin, db, state, dashboardHandler),
            adminApiHandler, peerApiHandler, voiceApiHandler, dashboardHandler);
        for (BaseApiHandler h : handlers) {
            try {
                // A handler that throws loses only its own routes; the rest still register and the
                // server still starts.
                h.registerEndpoints(server);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "[HTTP] " + h.getClass().getSimpleName() + " failed to register its routes", t);
            }
        }
        server.start();
        plugin.getLogger().info("[HTTP] Dashboard and API listening on port " + port
            + " (" + state.getRoutePermissions().size() + " routes)");
        // The voice HTTPS listener serves the same handler instances (phones need a secure origin).
        plugin.getVoiceHttpsServer().start(handlers);
    }

    /** Stops the listener and its threads; never throws. */
    public void stop() {
        try {
            if (server != null) server.stop(1);
        } catch (Throwable t) {
            plugin.getLogger().warning("[HTTP] stop failed: " + t);
        }
        try {
            // shutdownNow interrupts workers still blocked in long polls or streams, since stop(1)
            // above waits only one second for exchanges.
            if (executor != null) executor.shutdownNow();
        } catch (Throwable ignored) {}
        // Cleared so that a second stop, or a stop after a failed bind, does nothing.
        server = null;
        executor = null;
    }

    public DashboardHandler getDashboardHandler() { return dashboardHandler; }
    public PeerApiHandler getPeerApiHandler() { return peerApiHandler; }
    public VoiceApiHandler getVoiceApiHandler() { return voiceApiHandler; }
    public EconomyApiHandler getEconomyApiHandler() { return economyApiHandler; }
    public AdminApiHandler getAdminApiHandler() { return adminApiHandler; }
}
