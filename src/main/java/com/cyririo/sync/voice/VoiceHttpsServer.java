package com.cyririo.sync.voice;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.cert.CertificateManager;
import com.cyririo.sync.http.BaseApiHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * HTTPS listener on {@code voice.https.port} (default api.port + 1), on when
 * {@code voice.https.enabled}. Browsers only grant the microphone on a secure origin, so phones and
 * LAN/external players use this one; it serves the same routes as the plain API server (voice
 * pages, dashboard, API), with the {@link CertificateManager}'s certificate.
 */
public final class VoiceHttpsServer {

    private final NovaSyncPlugin plugin;
    private HttpsServer server;
    private ExecutorService executor;

    public VoiceHttpsServer(NovaSyncPlugin plugin) {
        this.plugin = plugin;
    }

    /** Binds and registers every handler's routes; a failure is logged and leaves HTTPS off. */
    public synchronized void start(List<BaseApiHandler> handlers) {
        // Stopping first lets a restart release the old port and threads before binding again.
        stop();
        if (!plugin.getConfig().getBoolean("voice.https.enabled", true)) return;
        // With the default api.port 8585 and no voice.https.port, this binds 8586.
        int port = plugin.getConfig().getInt("voice.https.port", plugin.getConfig().getInt("api.port", 8585) + 1);
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
            // Set before the remaining setup so that stop() in the catch also closes a socket that
            // was already bound.
            server = s;
            s.setHttpsConfigurator(new HttpsConfigurator(plugin.getCertificateManager().getSslContext()));
            AtomicInteger n = new AtomicInteger();
            // Daemon threads do not keep the JVM alive on shutdown. The cached pool adds a thread
            // for each concurrent exchange.
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "NovaSync-HTTPS-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            for (BaseApiHandler h : handlers) {
                // One handler that fails to register does not keep the other routes or the
                // listener from starting.
                try { h.registerEndpoints(s); }
                catch (Throwable t) { plugin.getLogger().warning("[VoiceHTTPS] " + h.getClass().getSimpleName() + " failed to register: " + t); }
            }
            s.start();
            plugin.getLogger().info("[VoiceHTTPS] Listening on port " + port
                + (isCertSelfSigned() ? " (self-signed certificate)" : ""));
        } catch (Throwable t) {
            plugin.getLogger().warning("[VoiceHTTPS] Could not start on port " + port + ": " + t.getMessage()
                + " — browser voice works only on http://localhost");
            stop();
        }
    }

    public boolean isCertSelfSigned() {
        CertificateManager cm = plugin.getCertificateManager();
        // Having no certificate manager is reported the same as having a self-signed certificate.
        return cm == null || cm.isSelfSigned();
    }

    /** Safe when never started; never throws. */
    public synchronized void stop() {
        // Waits at most one second for exchanges that are still running.
        try { if (server != null) server.stop(1); } catch (Throwable ignored) {}
        try { if (executor != null) executor.shutdownNow(); } catch (Throwable ignored) {}
        // Clearing both fields makes a second stop() a no-op.
        server = null;
        executor = null;
    }
}
