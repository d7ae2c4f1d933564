package com.cyririo.sync;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Per-player Netty pipeline interceptor for interactions with packet-level ghost entities.
 * <p>
 * Packet ghosts are fake client-side entities with no real server-side object, so their
 * entityId is unknown to the server. This handler intercepts the raw
 * {@code ServerboundInteractPacket} BEFORE it reaches vanilla's dispatcher and routes
 * interactions that target a packet ghost to {@link GhostPlayerManager}.
 * <p>
 * Packet fields are resolved by reflection once and cached. On reflection failure the
 * handler logs and is not installed; other packets always pass through unchanged, so the
 * player keeps normal interact functionality for non-ghost targets.
 */
public final class GhostInteractInterceptor extends ChannelDuplexHandler {

    /** Per-player registry; key = player UUID. */
    private static final Map<UUID, GhostInteractInterceptor> REGISTRY = new ConcurrentHashMap<>();

    public static final String HANDLER_NAME = "novasync-ghost-interact";

    /** Reflection cache for {@code ServerboundInteractPacket} field access. */
    private static volatile Class<?> packetClass;
    /** Field that holds the packet entityId (int). */
    private static volatile Field entityIdField;
    /** Field for whether the packet was a sneak-interact. */
    private static volatile Field usingSecondaryField;
    /** Field on the packet holding the Action object. */
    private static volatile Field actionField;
    /** Set once reflection has been attempted; reflectionFailed marks a failed attempt. */
    private static volatile boolean reflectionInit = false;
    private static volatile boolean reflectionFailed = false;

    private final NovaSyncPlugin plugin;
    private final UUID playerUuid;

    private GhostInteractInterceptor(NovaSyncPlugin plugin, UUID playerUuid) {
        this.plugin = plugin;
        this.playerUuid = playerUuid;
    }

    /**
     * Install the handler into {@code player}'s netty pipeline immediately BEFORE
     * the {@code packet_handler} entry so we see the decoded packets before vanilla does.
     * <p>
     * If a handler is already installed for {@code player}, it is replaced.
     */
    public static void install(NovaSyncPlugin plugin, Player player) {
        if (player == null || plugin == null) return;
        initReflectionIfNeeded(plugin);
        // Checked after every init call because init runs only once; later installs see the stored
        // failure flag and return immediately.
        if (reflectionFailed) return;
        Channel channel = resolveChannel(player);
        if (channel == null) {
            plugin.getLogger().warning("[GhostInteract] Could not resolve netty channel for "
                + player.getName() + " \u2014 cross-server PvP click detection disabled for this session");
            return;
        }
        try {
            // A stale handler from an earlier install would otherwise make addBefore fail with a
            // duplicate name. Failures during removal are ignored so the new install is still
            // attempted.
            if (channel.pipeline().get(HANDLER_NAME) != null) {
                channel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable ignored) {}
        GhostInteractInterceptor handler = new GhostInteractInterceptor(plugin, player.getUniqueId());
        try {
            // Insert BEFORE "packet_handler" when present; otherwise append to the end of the pipeline.
            if (channel.pipeline().get("packet_handler") != null) {
                channel.pipeline().addBefore("packet_handler", HANDLER_NAME, handler);
            } else {
                channel.pipeline().addLast(HANDLER_NAME, handler);
            }
            REGISTRY.put(player.getUniqueId(), handler);
        } catch (Throwable t) {
            plugin.getLogger().warning("[GhostInteract] addBefore(packet_handler) failed for "
                + player.getName() + ": " + t.getMessage());
        }
    }

    /** Remove the handler from {@code player}'s pipeline. Idempotent. */
    public static void uninstall(NovaSyncPlugin plugin, Player player) {
        if (player == null) return;
        // Removed from the registry first, so the entry is dropped even when the channel can no
        // longer be resolved.
        REGISTRY.remove(player.getUniqueId());
        try {
            Channel channel = resolveChannel(player);
            if (channel != null && channel.pipeline().get(HANDLER_NAME) != null) {
                channel.pipeline().remove(HANDLER_NAME);
            }
        } catch (Throwable ignored) {}
    }

    /** Uninstall from ALL currently-tracked online players; offline entries are just dropped. */
    public static void uninstallAll(NovaSyncPlugin plugin) {
        // Iterates over a copy because uninstall and remove change REGISTRY during the loop.
        for (UUID uuid : new ArrayList<>(REGISTRY.keySet())) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) uninstall(plugin, p);
            else REGISTRY.remove(uuid);
        }
    }

    /**
     * Hot path. Called for every inbound packet on this player's channel. We fast-path
     * to {@code super.channelRead} for anything that isn't an interact packet.
     *
     * The interact packet arrives here already decoded as {@code ServerboundInteractPacket},
     * so {@code isInstance} on the packet class works — no need to inspect the byte buffer.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // packetClass stays null until reflection has found the class, so until then this handler
        // forwards every packet unchanged.
        if (msg == null || packetClass == null || !packetClass.isInstance(msg)) {
            // Not the interact packet — pass through, no allocations.
            super.channelRead(ctx, msg);
            return;
        }
        try {
            int entityId = extractEntityId(msg);
            // extractEntityId returns -1 only when the field read throws; a negative id read from
            // the packet itself takes the same pass-through path.
            if (entityId < 0) {
                // Couldn't read field — pass through; vanilla will treat it as a normal interact.
                super.channelRead(ctx, msg);
                return;
            }
            GhostPlayerManager gpm = plugin.getGhostPlayerManager();
            // A null manager means ghost handling is unavailable, so every interact is treated as
            // targeting a real entity.
            if (gpm == null || !gpm.isPacketGhostEntityId(entityId)) {
                // Real entity — pass through unchanged.
                super.channelRead(ctx, msg);
                return;
            }
            // This packet targets a packet-ghost. Intercept (DO NOT propagate to vanilla —
            // the entityId is unmapped on the server).
            String action = extractAction(msg);
            boolean sneak = extractUsingSecondary(msg);
            String hand = extractHand(msg);
            // Only INTERACT_AT carries a hit vector; for ATTACK and INTERACT, and when no vector
            // can be read, all three components stay 0.0.
            float[] vec = "INTERACT_AT".equals(action) ? extractInteractAt(msg) : null;
            double vx = vec != null ? vec[0] : 0.0;
            double vy = vec != null ? vec[1] : 0.0;
            double vz = vec != null ? vec[2] : 0.0;
            // Dispatch to the main thread — Bukkit/NMS calls must not run on the netty thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Player attacker = Bukkit.getPlayer(playerUuid);
                // The task runs a tick or more after the packet arrived, so the player may have
                // disconnected in between; in that case the interaction is silently discarded.
                if (attacker == null || !attacker.isOnline()) return;
                try {
                    gpm.handleGhostInteract(attacker, entityId, action, sneak, hand,
                        vx, vy, vz);
                } catch (Throwable t) {
                    plugin.getLogger().warning("[GhostInteract] handleGhostInteract failed: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            });
            // Intentionally do NOT call super.channelRead — interact is fully consumed.
        } catch (Throwable t) {
            // Defensive: never let an interceptor exception corrupt the player's connection.
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().warning("[GhostInteract] intercept failed, passing through: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
            // Reached when anything after the instanceof check throws, including the runTask call
            // itself, so the packet is forwarded rather than dropped whenever no task was
            // scheduled for it.
            super.channelRead(ctx, msg);
        }
    }

    // ─── Reflection helpers (cached once at install time) ───────────────────────────────

    /** Synchronized lazy-init of reflection accessors against the active NMS version. */
    private static synchronized void initReflectionIfNeeded(NovaSyncPlugin plugin) {
        if (reflectionInit) return;
        // Set before the attempt, so a failed or partial lookup is never retried; a restart is
        // needed to try again.
        reflectionInit = true;
        try {
            packetClass = Class.forName("net.minecraft.network.protocol.game.ServerboundInteractPacket");
            Field foundEntityId = null;
            Field foundUsingSecondary = null;
            Field foundAction = null;
            Class<?> actionInterface = null;

            // The Action type is a nested interface of the packet class.
            try {
                actionInterface = Class.forName("net.minecraft.network.protocol.game.ServerboundInteractPacket$Action");
            } catch (ClassNotFoundException ignored) {
                // Fall back to name-based matching of the action field below.
            }

            // Fields are matched by type in declaration order: the first int is taken as the
            // entityId and the first boolean as the sneak flag. A second int or boolean declared
            // earlier would be picked up instead.
            for (Field f : packetClass.getDeclaredFields()) {
                Class<?> ft = f.getType();
                f.setAccessible(true);
                if (ft == int.class && foundEntityId == null) {
                    foundEntityId = f;
                } else if (ft == boolean.class && foundUsingSecondary == null) {
                    foundUsingSecondary = f;
                } else if (actionInterface != null && actionInterface.isAssignableFrom(ft) && foundAction == null) {
                    foundAction = f;
                } else if (foundAction == null && !ft.isPrimitive()
                        && ft.getName().startsWith("net.minecraft") && ft.getName().contains("Action")) {
                    // Loose fallback: any net.minecraft type whose name contains "Action".
                    foundAction = f;
                }
            }
            // Only the entityId is required. Missing sneak or action fields just fall back to
            // defaults (false, "ATTACK", "MAIN_HAND", no vector).
            if (foundEntityId == null) {
                plugin.getLogger().warning("[GhostInteract] Could not locate entityId field on "
                    + packetClass.getName() + " \u2014 interceptor disabled");
                reflectionFailed = true;
                return;
            }
            entityIdField = foundEntityId;
            usingSecondaryField = foundUsingSecondary;
            actionField = foundAction;
        } catch (Throwable t) {
            plugin.getLogger().warning("[GhostInteract] Reflection init failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            reflectionFailed = true;
        }
    }

    private static int extractEntityId(Object packet) {
        try {
            return entityIdField.getInt(packet);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static boolean extractUsingSecondary(Object packet) {
        if (usingSecondaryField == null) return false;
        try {
            return usingSecondaryField.getBoolean(packet);
        } catch (Throwable t) { return false; }
    }

    /** Extract the action TYPE string ("ATTACK" / "INTERACT" / "INTERACT_AT"). */
    private static String extractAction(Object packet) {
        if (actionField == null) return "ATTACK"; // safe default
        try {
            Object action = actionField.get(packet);
            if (action == null) return "ATTACK";
            String cn = action.getClass().getName();
            // Try a getType() accessor first.
            try {
                Method getTypeM = action.getClass().getMethod("getType");
                getTypeM.setAccessible(true);
                Object t = getTypeM.invoke(action);
                if (t != null) {
                    String name = t.toString();
                    // ATTACK is tested before INTERACT, and INTERACT_AT before INTERACT, because
                    // "INTERACT" is a substring of "INTERACT_AT".
                    if (name.contains("ATTACK")) return "ATTACK";
                    if (name.contains("INTERACT_AT")) return "INTERACT_AT";
                    if (name.contains("INTERACT")) return "INTERACT";
                }
            } catch (Throwable ignored) {}
            // Fallback: infer the action from the action class name.
            cn = cn.substring(cn.lastIndexOf('$') + 1);
            if (cn.contains("Attack")) return "ATTACK";
            if (cn.contains("InteractAt")) return "INTERACT_AT";
            if (cn.contains("Interact")) return "INTERACT";
            return "ATTACK";
        } catch (Throwable t) {
            return "ATTACK";
        }
    }

    /** Extract hand name (MAIN_HAND / OFF_HAND). Returns "MAIN_HAND" by default. */
    private static String extractHand(Object packet) {
        if (actionField == null) return "MAIN_HAND";
        try {
            Object action = actionField.get(packet);
            if (action == null) return "MAIN_HAND";
            // Look for a hand enum field on the action object.
            for (Field f : action.getClass().getDeclaredFields()) {
                Class<?> ft = f.getType();
                if (ft.isEnum()) {
                    String tn = ft.getName();
                    if (tn.contains("InteractionHand") || tn.endsWith("$Hand")) {
                        f.setAccessible(true);
                        Object val = f.get(action);
                        if (val == null) continue;
                        String name;
                        try {
                            name = ((Enum<?>) val).name();
                        } catch (Throwable ignored) {
                            name = val.toString();
                        }
                        if (name == null) return "MAIN_HAND";
                        // A single-letter constant name "b" is also read as the off hand; any
                        // other name maps to MAIN_HAND.
                        return (name.contains("OFF") || name.equals("b")) ? "OFF_HAND" : "MAIN_HAND";
                    }
                }
            }
            return "MAIN_HAND";
        } catch (Throwable t) {
            return "MAIN_HAND";
        }
    }

    /** Extract the INTERACT_AT vector as a 3-element array, or null if not present. */
    private static float[] extractInteractAt(Object packet) {
        if (actionField == null) return null;
        try {
            Object action = actionField.get(packet);
            if (action == null) return null;
            // Look for a Vec3-typed field on the action object.
            for (Field f : action.getClass().getDeclaredFields()) {
                Class<?> ft = f.getType();
                String tn = ft.getName();
                if (tn.endsWith(".Vec3") || tn.contains("Vec3")) {
                    f.setAccessible(true);
                    Object vec = f.get(action);
                    if (vec == null) continue;
                    // Vec3 has x, y, z fields (double). Cast to float for downstream simplicity.
                    try {
                        Field fx = vec.getClass().getField("x");
                        Field fy = vec.getClass().getField("y");
                        Field fz = vec.getClass().getField("z");
                        // Doubles are narrowed to float here and widened back to double by the
                        // caller, so precision beyond float is lost.
                        return new float[] { (float) fx.getDouble(vec),
                                             (float) fy.getDouble(vec),
                                             (float) fz.getDouble(vec) };
                    } catch (Throwable ignored) {
                        // Fall back to the first three declared double fields.
                        float[] out = new float[3];
                        int i = 0;
                        for (Field vf : vec.getClass().getDeclaredFields()) {
                            if (i >= 3) break;
                            if (vf.getType() == double.class) {
                                vf.setAccessible(true);
                                out[i++] = (float) vf.getDouble(vec);
                            }
                        }
                        // Requires three double fields; with fewer, this field is skipped and the
                        // search moves on.
                        if (i == 3) return out;
                    }
                }
            }
            // Fallback: a float[] field with at least 3 elements.
            for (Field f : action.getClass().getDeclaredFields()) {
                if (f.getType() == float[].class) {
                    f.setAccessible(true);
                    float[] arr = (float[]) f.get(action);
                    if (arr != null && arr.length >= 3) return new float[] { arr[0], arr[1], arr[2] };
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static volatile Field listenerConnField;
    private static volatile Field connectionConnField;
    private static volatile Field nmsConnChannelField;
    private static volatile Method getHandleMethod;

    /**
     * Resolve the netty channel for a Bukkit player:
     * CraftPlayer.getHandle() → ServerPlayer.connection (packet listener) →
     * its Connection field → the Channel field.
     */
    static Channel resolveChannel(Player player) {
        try {
            // Not synchronized, so concurrent first calls may each look the method up; the result
            // is the same either way.
            if (getHandleMethod == null) {
                Class<?> craftPlayer = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
                Method m = craftPlayer.getDeclaredMethod("getHandle");
                m.setAccessible(true);
                getHandleMethod = m;
            }
            Object serverPlayer = getHandleMethod.invoke(player);
            Object listener = null;
            try {
                // Tries the public field first, then declared fields on the class, then declared
                // fields up the superclass chain.
                Field connF = serverPlayer.getClass().getField("connection");
                listener = connF.get(serverPlayer);
            } catch (NoSuchFieldException nf) {
                for (Field f : serverPlayer.getClass().getDeclaredFields()) {
                    if (f.getName().equals("connection")) {
                        f.setAccessible(true);
                        listener = f.get(serverPlayer);
                        break;
                    }
                }
                if (listener == null) {
                    Class<?> parent = serverPlayer.getClass().getSuperclass();
                    while (parent != null && listener == null) {
                        for (Field f : parent.getDeclaredFields()) {
                            if (f.getName().equals("connection")) {
                                f.setAccessible(true);
                                listener = f.get(serverPlayer);
                                break;
                            }
                        }
                        parent = parent.getSuperclass();
                    }
                }
            }
            if (listener == null) return null;

            Object nmsConn = null;
            Class<?> walk = listener.getClass();
            while (walk != null && nmsConn == null) {
                for (Field f : walk.getDeclaredFields()) {
                    if (f.getType().getName().endsWith(".Connection")
                            || f.getType().getName().endsWith("$Connection")
                            || f.getName().equals("connection")) {
                        f.setAccessible(true);
                        try {
                            Object candidate = f.get(listener);
                            if (candidate != null
                                    && candidate.getClass().getName().endsWith(".Connection")) {
                                nmsConn = candidate;
                                break;
                            }
                        } catch (Throwable ignored) {}
                    }
                }
                walk = walk.getSuperclass();
            }
            if (nmsConn == null) return null;

            // The Channel field is cached from the first Connection class that is seen and reused
            // for every later player.
            if (nmsConnChannelField == null) {
                for (Field f : nmsConn.getClass().getDeclaredFields()) {
                    if (Channel.class.isAssignableFrom(f.getType())) {
                        f.setAccessible(true);
                        nmsConnChannelField = f;
                        break;
                    }
                }
                if (nmsConnChannelField == null) {
                    walk = nmsConn.getClass().getSuperclass();
                    while (walk != null && nmsConnChannelField == null) {
                        for (Field f : walk.getDeclaredFields()) {
                            if (Channel.class.isAssignableFrom(f.getType())) {
                                f.setAccessible(true);
                                nmsConnChannelField = f;
                                break;
                            }
                        }
                        walk = walk.getSuperclass();
                    }
                }
            }
            if (nmsConnChannelField == null) return null;
            Object ch = nmsConnChannelField.get(nmsConn);
            // A null channel value gives null, so install logs a warning and skips this player.
            return (ch instanceof Channel c) ? c : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
