package com.cyririo.sync;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Per-player Netty handler that takes the place of the vanilla {@code timeout} read-timeout
 * handler with a longer one, so slow clients (Bedrock through Geyser, joins under load) are not
 * dropped with "Timed out". Same lifecycle as {@link GhostInteractInterceptor}: installed one tick
 * after join, removed on quit and on disable; removal puts a fresh vanilla handler back when the
 * connection is still open.
 */
public final class KeepAliveExtender extends ChannelInboundHandlerAdapter {

    public static final String HANDLER_NAME = "novasync-keepalive";
    private static final String VANILLA_NAME = "timeout";
    /** Vanilla reads time out after 30 s. */
    private static final long TIMEOUT_MS = 120_000L;

    private static final Map<UUID, KeepAliveExtender> REGISTRY = new ConcurrentHashMap<>();

    /** The vanilla handler this one replaced. */
    private final ChannelHandler replaced;
    private volatile long lastReadMs = System.currentTimeMillis();
    private ScheduledFuture<?> watchdog;

    private KeepAliveExtender(ChannelHandler replaced) {
        this.replaced = replaced;
    }

    public static void install(NovaSyncPlugin plugin, Player player) {
        if (plugin == null || player == null) return;
        Channel channel = GhostInteractInterceptor.resolveChannel(player);
        if (channel == null) return;
        ChannelPipeline pipeline = channel.pipeline();
        if (pipeline.get(HANDLER_NAME) instanceof KeepAliveExtender existing) {
            REGISTRY.put(player.getUniqueId(), existing);
            return;
        }
        ChannelHandler vanilla = pipeline.get(VANILLA_NAME);
        if (vanilla == null) return;
        KeepAliveExtender handler = new KeepAliveExtender(vanilla);
        pipeline.replace(vanilla, HANDLER_NAME, handler);
        REGISTRY.put(player.getUniqueId(), handler);
        plugin.getLogger().fine("[KeepAlive] read timeout for " + player.getName() + " raised to " + (TIMEOUT_MS / 1000) + "s");
    }

    public static void uninstall(NovaSyncPlugin plugin, Player player) {
        if (player == null) return;
        KeepAliveExtender handler = REGISTRY.remove(player.getUniqueId());
        Channel channel = GhostInteractInterceptor.resolveChannel(player);
        if (channel == null || channel.pipeline().get(HANDLER_NAME) == null) return;
        ChannelHandler restored = channel.isActive() && handler != null ? freshCopy(handler.replaced) : null;
        if (restored != null) channel.pipeline().replace(HANDLER_NAME, VANILLA_NAME, restored);
        else channel.pipeline().remove(HANDLER_NAME);
    }

    public static void uninstallAll(NovaSyncPlugin plugin) {
        for (UUID uuid : new ArrayList<>(REGISTRY.keySet())) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                try { uninstall(plugin, p); } catch (Throwable ignored) {}
            }
            REGISTRY.remove(uuid);
        }
    }

    /** A new instance of the vanilla read-timeout handler with its original timeout, or null. */
    private static ChannelHandler freshCopy(ChannelHandler old) {
        try {
            long ms = (long) old.getClass().getMethod("getReaderIdleTimeInMillis").invoke(old);
            return (ChannelHandler) old.getClass().getConstructor(long.class, TimeUnit.class)
                .newInstance(ms, TimeUnit.MILLISECONDS);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        lastReadMs = System.currentTimeMillis();
        watchdog = ctx.executor().scheduleAtFixedRate(() -> {
            if (System.currentTimeMillis() - lastReadMs > TIMEOUT_MS) ctx.close();
        }, 5, 5, TimeUnit.SECONDS);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        if (watchdog != null) watchdog.cancel(false);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        lastReadMs = System.currentTimeMillis();
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (watchdog != null) watchdog.cancel(false);
        ctx.fireChannelInactive();
    }
}
